package uk.org.galrivio.media;

import android.app.Activity;
import android.view.View;
import android.widget.AbsoluteLayout;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.Region;

/**
 * The base of the media that a region plays; all calls come on the UI thread.
 */
public class MediaElement
{
    public Activity activity;
    public Region region;
    public String regionName;
    public AbsoluteLayout container;
    public String mediaId;
    public int duration;
    public int width;
    public int height;
    public int offsetLeft;
    public int offsetTop;
    public MediaOptions mediaProperties;

    private boolean loaded;
    private boolean stopping;
    private Bounds bounds;
    /**
     * The view that addView put in the container, taken out by removeView even once getView has dropped it.
     */
    private View shown;

    public void initialise()
    {
    }

    public void preLoad()
    {
    }

    /**
     * Completes a stop that is still in progress, then prepares again.
     */
    public void deferPreLoad()
    {
        completeStop();
        activity.runOnUiThread(this::preLoad);
    }

    public void start2(int duration) throws Exception
    {
        start3(0);
    }

    public void start3(int currentPosition) throws Exception
    {
        addView();
    }

    public void stop()
    {
        removeView();
        stopping = true;
    }

    public boolean isStopping()
    {
        return stopping;
    }

    public void completeStop()
    {
        stopping = false;
    }

    public boolean isActive()
    {
        return isInitialised() && !isStopping();
    }

    public void preDestroy()
    {
    }

    public void destroy()
    {
        setLoaded(false);
    }

    public void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
    }

    public boolean isInitialised()
    {
        return loaded;
    }

    public boolean isReady()
    {
        return isInitialised();
    }

    public boolean isFinished()
    {
        return true;
    }

    public boolean needsDownload()
    {
        return false;
    }

    public void setBounds(Bounds bounds)
    {
        this.bounds = bounds;
    }

    /**
     * Puts the view in the container at its bounds, the region's box unless set, unless it is there.
     */
    public void addView()
    {
        View view = getView();
        if (view != null && view.getParent() == null) {
            Bounds b = bounds != null ? bounds : new Bounds(offsetTop, offsetLeft, width, height);
            container.addView(view, new AbsoluteLayout.LayoutParams(b.width, b.height, b.left, b.top));
            shown = view;
        }
    }

    public void removeView()
    {
        if (shown != null) {
            container.removeView(shown);
            shown = null;
        }
    }

    public View getView()
    {
        return null;
    }

    public boolean hasView()
    {
        return getView() != null;
    }

    public MediaOptions getOptions()
    {
        return mediaProperties;
    }

    public String getMediaId()
    {
        return mediaId;
    }

    public String describe()
    {
        return getClass().getSimpleName() + " " + mediaId + " in region " + regionName;
    }
}
