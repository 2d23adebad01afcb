/*
 * Uses an AbsoluteLayout as the whole screen and plays the configured layout in it; when the
 * layout finishes, reload destroys it and parses the file again, picking up any change on disk.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.AbsoluteLayout;

import uk.org.galrivio.reporting.ErrorReport;
import uk.org.galrivio.xmds.XmdsQueue;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The start: shows the layout named in the settings, and loads it again each time it has finished.
 */
public class PlayerActivity extends Activity
{
    private AbsoluteLayout container;
    private Layout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come first: the layout id and library path used below come from these settings.
        XmdsSettings.load(this);
        container = new AbsoluteLayout(this);
        setContentView(container);
        loadLayout();
    }

    private void loadLayout()
    {
        String file = XmdsSettings.getLayoutId() + ".xlf";
        try {
            layout = new Layout(this, container, ResourceLoader.cacheFile(this, file), this::reload);
            layout.play();
        }
        catch (Exception e) {
            layout = null;
            XmdsQueue.add(new ErrorReport(getApplicationContext(), "Player", "Unable to load layout " + file + ": " + e));
        }
    }

    private void reload()
    {
        // Runs from a region's handler on the main thread; destroy marks the regions stopped, so
        // the finishing region returns instead of starting more media.
        layout.destroy();
        loadLayout();
    }

    @Override
    protected void onDestroy()
    {
        if (layout != null) {
            layout.destroy();
        }
        super.onDestroy();
    }
}
