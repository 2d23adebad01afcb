/*
 * Creates a fresh VideoView for the media's uri in preLoad, shows it in the region's box and seeks
 * and plays it in start3, and stops and drops it in stop.
 */
package uk.org.galrivio.media;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

/**
 * A video played in a VideoView in the region's box.
 */
public class VideoElement extends MediaElement
{
    protected Uri uri;
    private VideoView videoView;

    @Override
    public void preLoad()
    {
        if (isStopping()) {
            completeStop();
        }
        videoView = new VideoView(activity);
        videoView.setVideoURI(uri);
        super.preLoad();
    }

    @Override
    public void start3(int currentPosition) throws Exception
    {
        super.start3(currentPosition);
        // seekTo takes milliseconds; start2 passes 0, so a normal start plays from the beginning.
        videoView.seekTo(currentPosition);
        videoView.start();
    }

    @Override
    public void stop()
    {
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.stop();
        // From here getView returns null, so hasView is false until the next preLoad.
        videoView = null;
    }

    @Override
    public View getView()
    {
        return videoView;
    }
}
