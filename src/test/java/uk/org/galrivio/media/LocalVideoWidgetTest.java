/*
 * Checks under Robolectric that a region of local videos skips an item whose file does not exist
 * and plays the next one in the region's box. When the 3-second duration runs out, that video
 * stops, and the next pass through the region starts it again in a new view.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import uk.org.galrivio.player.Player;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoWidgetTest
{
    @Test
    public void playsAVideoOnTheDeviceInItsRegionAndSkipsAMissingOne() throws Exception
    {
        // The temp file is empty; only its existence matters, since the test checks which URI is
        // set and the shadow's state, never decoded frames.
        File video = Files.createTempFile("clip", ".mp4").toFile();
        // Options arrive percent-encoded in the layout, but the assertion below compares against
        // the plain form, so the widget is expected to decode it.
        String present = Uri.encode("file://" + video.getPath());
        // The same path with a suffix that is never created, so the first media item points at
        // nothing and should be skipped.
        String missing = Uri.encode("file://" + video.getPath() + ".gone");
        try (Player player = new Player("<region id='r1' name='main' left='10' top='20' width='640' height='360'>"
                + "<media id='1' type='localvideo' duration='3'><options><uri>" + missing + "</uri></options></media>"
                + "<media id='2' type='localvideo' duration='3'><options><uri>" + present + "</uri></options></media>"
                + "</region>").start()) {
            View[] views = player.views();
            assertEquals(1, views.length);
            VideoView first = (VideoView) views[0];
            ShadowVideoView shadow = shadowOf(first);
            assertEquals("file://" + video.getPath(), shadow.getVideoURIString());
            assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
            // Region left 10, top 20, width 640, height 360 give "10,20 640x360" once Player.box
            // formats the AbsoluteLayout params.
            assertEquals("10,20 640x360", Player.box(first));

            // When its duration ends it stops and gives way; the next pass plays it again.
            player.advance(3000);
            assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
            views = player.views();
            assertEquals(1, views.length);
            // A fresh view rather than the stopped one reused, and still only one view, so the
            // missing item is skipped again on this pass.
            assertNotSame(first, views[0]);
            assertEquals(ShadowVideoView.START, shadowOf((VideoView) views[0]).getCurrentVideoState());
        }
    }
}
