/*
 * Shows one still image inside a layout region. The image is loaded on a background thread, or
 * taken from a shared bitmap cache, and is then placed in a new view on the UI thread. preLoad and
 * start2 can each start the loader or post the view-setting task. The flags startCalled, prepared,
 * transitioned and loading let whichever of them finishes last place the view exactly once. stop
 * and destroy hide and detach the view and give back this widget's hold on the bitmap.
 */
package uk.org.galrivio.media;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import uk.org.galrivio.logging.PlayerLogger;
import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.ImageCache;
import uk.org.galrivio.player.ResourceLoader;
import uk.org.galrivio.reporting.ErrorReport;
import uk.org.galrivio.workaround.CachedBitmap;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.xmds.XmdsQueue;

/**
 * A Region image view.
 */
public class ImageWidget extends MediaElement
{
	private final String tag = "XFA:Image";
    private Bounds bounds;
    /**
     * Held weakly. releaseResources clears it, and hasView treats a non-null reference as having a
     * view.
     */
    private WeakReference<SelfRecyclingImageView> imageViewRef;
    /**
     * Set in start2 when the region is named "background". Such regions never use the
     * transition-in animation.
     */
    private boolean background;
    private Thread loaderThread;
    /**
     * True while a loader thread is running. It keeps start2 from starting a second thread while
     * preLoad's thread is still working.
     */
    private boolean loading;
    /**
     * Records that start2 has run, so that setImageTask can begin the transition itself if it
     * finishes later.
     */
    private boolean startCalled;
    /**
     * Set by setImageTask once the view has been added. It stops the image from being placed twice
     * when setImageTask is posted both from preLoad and from start2.
     */
    private boolean prepared;
    private boolean transitioned;
    /**
     * Built in initialise from the uri, layout id and region id. The same image in two regions or
     * layouts therefore gets two separate cache entries.
     */
    private String cacheKey;
    private CachedBitmap bitmap;


    public ImageWidget()
    {
        loaderThread = null;
        loading = false;
        startCalled = false;
        prepared = false;
        transitioned = false;
        cacheKey = null;
        bitmap = null;
    }

    @Override
    public void initialise()
    {
        super.initialise();

        // Any later ImageCache lookup or put depends on this key. If initialise has not run,
        // prepareTask fails with "Cache Identifier is Null".
        cacheKey = mediaProperties.get("uri") + "_" + region.layout.getId() + "_" + region.regionId;

        setLoaded(true);
    }

    @Override
    public void preLoad()
    {
        // While the previous run is still stopping, the preload is handed to deferPreLoad and
        // nothing is reset. This leaves the old view and bitmap to finish their own release.
        if (isStopping()) {
            PlayerLogger.getLogger(tag).debug("preLoad: still stopping %s", this.describe());
            deferPreLoad();
            return;
        }

        // Clears the flags left by a previous run before any work is started again.
        resetState();

        bitmap = ImageCache.get(cacheKey);

        if (bitmap == null) {

            PlayerLogger.getLogger(tag).info("Not in Cache: %s, %s", cacheKey, this.describe());

            loading = true;
            loaderThread = new Thread(prepareTask, "PrepareImage" + regionName);
            loaderThread.start();
        }
        else {
            PlayerLogger.getLogger(tag).debug("Serve from Cache: %s, %s", cacheKey, this.describe());
            // A cache hit takes a reference for this widget. releaseResources later balances it
            // with release().
            bitmap.retain();

            // The view can only be built on the UI thread, so the task is posted only when an
            // activity is attached.
            if (this.activity != null) {
                this.activity.runOnUiThread(setImageTask);
            }
        }

        super.preLoad();
    }

    @Override
    public void start2(int duration) throws Exception
    {
        // This is set before any task is posted, so a setImageTask that runs afterwards sees it
        // and starts the transition itself.
        startCalled = true;

        background = regionName.equals("background");

        // No bitmap and no loader running means preLoad did not load one, for example after a
        // failed load. The load is started here instead, and setImageTask will transition because
        // startCalled is already true.
        if (bitmap == null) {
            if (!loading) {
                loading = true;
                loaderThread = new Thread(prepareTask, "PrepareImage" + regionName);
                loaderThread.setName("PrepareImage");
                loaderThread.start();
            }
        }
        else if (prepared) {
            if (!transitioned) {
                startTransition();
            }
        }
        else {
            activity.runOnUiThread(setImageTask);
        }

        super.start2(duration);
    }

    @Override
    public void stop()
    {
        // Flags are cleared first, so that prepared and startCalled are already false by the time
        // the view is removed.
        resetState();
        releaseResources();
        super.stop();
    }

    @Override
    public void destroy()
    {
        releaseResources();
        super.destroy();
    }

    private void resetState()
    {
        prepared = false;
        startCalled = false;
        transitioned = false;
    }

    /**
     * Shared by stop, destroy and every failure path in prepareTask. The view is hidden, removed
     * from the region and emptied of its drawable before the reference is dropped. The bitmap's
     * reference is then released and the bitmap disposed.
     */
    private void releaseResources()
    {
        if (imageViewRef != null) {
            SelfRecyclingImageView vw = imageViewRef.get();

            vw.setVisibility(View.GONE);
            removeView();
            vw.setImageDrawable(null);
            imageViewRef.clear();
            imageViewRef = null;
        }

        if (bitmap != null) {
            bitmap.release();
            bitmap.dispose();
            bitmap = null;
        }
    }

    private void startTransition()
    {
        // Marked before the isActive check, so an inactive widget does not try again on a later
        // start2.
        transitioned = true;

        if (!isActive()) {
            return;
        }

        // Do we want to transition in or not?
        boolean transitionIn = mediaProperties.getBool("transIn") && !background;

        if (transitionIn) {
            try {
                // Animates the view into bounds inside the layout container. If creating or
                // starting the transition throws, transitionIn becomes false and the view is
                // placed directly below.
                this.mediaProperties.createTransition(this.region.layout.container, this.getView(), bounds).start();
            }
            catch (Exception e) {
                transitionIn = false;
            }
        }

        // Otherwise place the view at its bounds directly
        if (!transitionIn) {
            this.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
    }

    /**
     * With scaleType "center", the image keeps its aspect ratio inside the region and is aligned
     * on the spare axis. Any other scaleType fills the whole region at its offsets.
     */
    private Bounds computeBounds(int imageWidth, int imageHeight)
    {
        int targetWidth = this.width;
        int targetHeight = this.height;
        int x = this.offsetLeft;
        int y = this.offsetTop;

        if (mediaProperties.getString("scaleType", "center").equals("center")) {
            float imageRatio = (float) imageWidth / imageHeight;
            float viewRatio = (float) this.width / this.height;

            // Example: region 800x600 (ratio 1.33) and image 1600x800 (ratio 2.0). The image is
            // wider, so targetHeight = 800 / 2.0 = 400, and "middle" adds (600 - 400) / 2 = 100 to
            // y.
            if (imageRatio > viewRatio) {

                // Image is wide in comparison to the screen
                targetHeight = (int) (this.width / imageRatio);
                // Determine how vertical alignment should affect the position.
                String vAlign = mediaProperties.getString("valign", "middle");
                if (vAlign.equals("middle")) {
                    y += (this.height - targetHeight) / 2;
                }
                else if (vAlign.equals("bottom")) {
                    y += this.height - targetHeight;
                }
            }
            else {
                // Image is tall in comparison to the screen
                targetWidth = (int) (imageRatio * this.height);

                // Determine how horizontal align will affect the position
                String hAlign = mediaProperties.getString("align", "center");
                if (hAlign.equals("center")) {
                    x += (this.width - targetWidth) / 2;
                }
                else if (hAlign.equals("right")) {
                    x += this.width - targetWidth;
                }
            }
        }

        return new Bounds(y, x, targetWidth, targetHeight);
    }

    /**
     * Runs on its own thread. It fills bitmap from the cache or by decoding the uri, takes a
     * reference on it, and then posts setImageTask. Every failure queues an ErrorReport and
     * releases resources instead.
     */
    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isActive()) {
                    return;
                }

                boolean isSuccess = true;
                InputStream str = null;
                try {
                    if (cacheKey == null) {
                        throw new Exception("Cache Identifier is Null");
                    }

                    // The cache is checked again because another widget with the same key may have
                    // stored the bitmap since preLoad looked.
                    bitmap = ImageCache.get(cacheKey);

                    if (bitmap == null) {

                        BitmapFactory.Options opt = new BitmapFactory.Options();

                        String uri = mediaProperties.get("uri");
                        InputStream requestStream = ResourceLoader.get(activity).open(activity, uri);
                        str = requestStream;

                        // The first pass reads only the image's dimensions. The stream is closed
                        // and reopened because decodeStream has consumed it.
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(requestStream, null, opt);
                        requestStream.close();
                        str = null;

                        int scale = 1;

                        // What is the scaling factor.
                        if (opt.outHeight > Math.max(width, height) ||
                                opt.outWidth > Math.max(width, height)) {
                            // The sample size is 2 raised to the rounded log base 0.5 of (largest
                            // region side / largest image side). Example: region 1920x1080 and
                            // image 7680x4320 give log(0.25)/log(0.5) = 2, so scale = 4. A
                            // 3000-pixel image gives about 0.64, which rounds to 1, so scale = 2.
                            scale = (int) Math.pow(2,
                                    Math.round(Math.log(
                                            Math.max(width, height) /
                                                    (double) Math.max(opt.outHeight, opt.outWidth))
                                            / Math.log(0.5)));
                        }

                        opt.inJustDecodeBounds = false;
                        opt.inSampleSize = scale;

                        requestStream = ResourceLoader.get(activity).open(activity, uri);
                        str = requestStream;

                        try {
                            // A NullPointerException while wrapping the decoded result is treated
                            // as an unsupported image. It is reported to the resource loader and
                            // rethrown so the general handler below records it.
                            bitmap = new CachedBitmap(
                                    cacheKey, activity.getResources(), BitmapFactory.decodeStream(requestStream, null, opt));
                        }
                        catch (NullPointerException e) {
                            ResourceLoader.get(ImageWidget.this.activity).reportError(mediaProperties.get("uri"), "Unsupported Image. Unable to decode.");
                            throw new Exception("Unsupported Image. Unable to decode.");
                        }

                        bitmap.setImageSize(opt.outWidth, opt.outHeight);

                        // Put into cache
                        ImageCache.put(cacheKey, bitmap);
                    }

                    bitmap.retain();
                }
                catch (OutOfMemoryError e) {
                    isSuccess = false;

                    XmdsQueue.add(new ErrorReport(activity.getApplicationContext(), ErrorReport.LEVEL_ERROR, tag,
                            "Prepare Image - Out of Memory Error for" + ImageWidget.this.mediaProperties.get("uri")));
                    // The partly loaded bitmap and any view are released, so nothing half-built is
                    // left behind.
                    ImageWidget.this.releaseResources();
                }
                catch (IOException e) {
                    isSuccess = false;
                    XmdsQueue.add(new ErrorReport(activity.getApplicationContext(), ErrorReport.LEVEL_ERROR, tag,
                            "Prepare Image - I/O Exception, please check your selected storage."));
                    ImageWidget.this.releaseResources();
                }
                catch (Exception e) {
                    isSuccess = false;
                    String reason;
                    // A null or empty exception message gets a fixed decoding reason. Any other
                    // message is included in the report.
                    if (Strings.isNullOrEmpty(e.getMessage())) {
                        reason = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";
                    } else {
                        reason = "Prepare Image - General Error, message = " + e.getMessage();
                    }
                    XmdsQueue.add(new ErrorReport(activity.getApplicationContext(), ErrorReport.LEVEL_ERROR, tag, reason));
                    ImageWidget.this.releaseResources();
                }
                finally {
                    try {
                        // str is non-null only while a stream is open, so a stream left open by an
                        // exception is closed here.
                        if (str != null) {
                            str.close();
                        }
                    }
                    catch (IOException e) {
                        // Closing failures are ignored
                    }
                }

                // Cleared on success and failure alike, so that a later start2 may start a new
                // load.
                ImageWidget.this.loading = false;

                // We will only set the image if the runnable gets past the
                // stopping check and gets successfully called
                if (isActive() && isSuccess) {
                    ImageWidget.this.activity.runOnUiThread(setImageTask);
                }
            } catch (NullPointerException e) {
                Log.e("Runnable", "Unable to prepareImage");
            }
        }
    };

    /**
     * Sets the prepared bitmap on a new view; run on the UI thread.
     */
    private final Runnable setImageTask = new Runnable() {
        @Override
        public void run()
        {
            try {
                PlayerLogger.getLogger(tag).debug("setImage: %s", ImageWidget.this.describe());

                // Do nothing if the thread is stopping
                if (!isActive()) {
                    return;
                }

                // Prepare has finished
                if (prepared)
                {
                    // Reached when the task was posted twice, from preLoad and from start2. The
                    // second run adds no view.
                    PlayerLogger.getLogger(tag).warn("setImage: %s, prepare already finished.", ImageWidget.this.describe());
                    return;
                }
                else if (bitmap != null && bitmap.isReady())
                {
                    // A new view is made on each placement, which is why releaseResources must
                    // detach the previous one first.
                    SelfRecyclingImageView imageView = new SelfRecyclingImageView(activity.getApplicationContext());
                    imageViewRef = new WeakReference<>(imageView);

                    bounds = computeBounds(bitmap.getImageWidth(), bitmap.getImageHeight());

                    // "stretch" fills the bounds with FIT_XY. Otherwise FIT_CENTER keeps the
                    // aspect ratio within the bounds from computeBounds.
                    ImageView.ScaleType scaleType = mediaProperties.getString("scaleType", "center").equals("stretch") ? ImageView.ScaleType.FIT_XY : ImageView.ScaleType.FIT_CENTER;

                    // assign the image
                    imageView.setImageDrawable(bitmap);
                    imageView.setScaleType(scaleType);

                    setBounds(bounds);

                    ImageWidget.this.addView();

                    prepared = true;
                    PlayerLogger.getLogger(tag).debug("setImage: %s, should we call startImage? startCalled: %s.", ImageWidget.this.describe(), startCalled);
                    // If start2 has not run yet, it will call startTransition itself because
                    // prepared is now true.
                    if (startCalled) {
                        startTransition();
                    }
                }
                else
                {
                    // Thrown so that the handler below queues it as an ErrorReport. prepared stays
                    // false.
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                }
            } catch (IllegalArgumentException e) {
                XmdsQueue.add(new ErrorReport(ImageWidget.this.activity.getApplicationContext(), ErrorReport.LEVEL_ERROR, "setImage", "Exception setting image: " + e.getMessage()));
            } catch (NullPointerException e) {
                Log.e("Runnable", "Unable to setImage");
            }
        }
    };

    @Override
    public boolean needsDownload() {
        // Does the resource need downloading, i.e. is it not cached?
        return !ResourceLoader.get(activity).isCached(activity, mediaProperties.get("uri"));
    }

    @Override
    public View getView() {
        // If imageviewref is null, return null
        return imageViewRef != null ? imageViewRef.get(): null;
    }

    @Override
    public boolean hasView() {
        return imageViewRef != null;
    }
}
