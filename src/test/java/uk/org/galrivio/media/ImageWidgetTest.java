/*
 * Plays one region of five image media through the test Player under Robolectric with native
 * graphics, writing real PNG files into its library. It checks in turn each picture's box,
 * transition and decoding, the error report for a file that is not an image, the skip of a missing
 * file and the restart of the layout.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import uk.org.galrivio.player.Player;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageWidgetTest
{
    /**
     * The region's box is 960x540 with its top-left at 100,50; every expected box below lies
     * inside it.
     */
    private static final String REGION = "<region id='r1' name='main' left='100' top='50' width='960' height='540'>";

    static void picture(File library, String name, int width, int height) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(new File(library, name))) {
            // A blank ARGB_8888 bitmap at quality 100 gives a valid PNG of exactly the given size.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static String image(String id, String options)
    {
        // Every image lasts five seconds, which is why the clock advances in steps adding up to
        // 5000.
        return "<media id='" + id + "' type='image' duration='5'><options>" + options + "</options></media>";
    }

    private static ImageView shown(Player player)
    {
        View[] views = player.views();
        // Null unless exactly one view is shown.
        return views.length == 1 ? (ImageView) views[0] : null;
    }

    @Test
    public void showsEachPictureInTurnAtItsBoundsPassAfterPass() throws Exception
    {
        try (Player player = new Player(REGION
                + image("1", "<uri>wide.png</uri><transIn>fadeIn</transIn><transInDuration>1000</transInDuration>")
                + image("2", "<uri>tall.png</uri><align>right</align><transIn>spin</transIn>")
                + image("3", "<uri>large.png</uri><scaleType>stretch</scaleType>")
                + image("4", "<uri>broken.png</uri>")
                + image("5", "<uri>missing.png</uri>")
                + "</region>")) {
            picture(player.library, "wide.png", 800, 200);
            picture(player.library, "tall.png", 300, 900);
            picture(player.library, "large.png", 4000, 1000);
            Files.writeString(new File(player.library, "broken.png").toPath(), "not an image");
            player.start();

            // Wide, centred: 960 / 4 = 240 high, in the middle of the region; fading in.
            player.waitFor(() -> shown(player) != null);
            // The top comes from 50 + (540 - 240) / 2 = 200.
            assertEquals("100,200 960x240", Player.box(shown(player)));
            assertTrue(shown(player).getAlpha() < 1f);
            // 1100 ms passes the 1000 ms fade, so alpha must have reached 1.
            player.advance(1100);
            assertEquals(1f, shown(player).getAlpha(), 0f);

            // Tall, right-aligned: 540 / 3 = 180 wide; the unknown transition still places it.
            player.advance(3900);
            player.waitFor(() -> shown(player) != null);
            // 880 = 100 + 960 - 180, the region's right edge less the picture's width.
            assertEquals("880,50 180x540", Player.box(shown(player)));

            // Larger than the region: decoded subsampled by 4, stretched to the whole region.
            player.advance(5000);
            player.waitFor(() -> shown(player) != null);
            assertEquals("100,50 960x540", Player.box(shown(player)));
            assertEquals(1000, ((BitmapDrawable) shown(player).getDrawable()).getBitmap().getWidth());

            // Not an image: reported to the CMS; nothing shown.
            player.advance(5000);
            player.waitFor(() -> !player.log.isEmpty());
            // The message is checked only by its start.
            assertTrue(player.log.get(0), player.log.get(0).startsWith("error XFA:Image: Prepare Image - General Error, message = Unsupported Image"));
            assertEquals(0, player.views().length);

            // The missing picture is skipped; the layout has finished and plays again.
            player.advance(5000);
            // After the broken picture's 5000 ms slot, the missing picture is skipped, the pass
            // wraps, the layout reloads and the wide picture is shown first again.
            player.waitFor(() -> shown(player) != null);
            assertEquals("100,200 960x240", Player.box(shown(player)));
        }
    }
}
