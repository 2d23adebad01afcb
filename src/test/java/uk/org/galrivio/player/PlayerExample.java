/*
 * Runs the player against a real library and CMS chosen by system properties, moving simulated
 * time in 100 ms steps. After each step it prints a one-line-per-view summary of the container
 * whenever that changes, and finally draws the container into target/screen.png. The fixed
 * 1920x1080 mdpi qualifier gives the screen its size, and native graphics mode lets the final draw
 * produce real pixels.
 */
package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part, run on demand: fills the settings from -D properties (library, layoutId, cmsAddress,
 * seconds), starts the player and prints what is on the screen whenever it changes, then a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
public class PlayerExample
{
    @Test
    public void run() throws Exception
    {
        // library has no default, so it must be given; layoutId falls back to 1 and cmsAddress to
        // empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("libraryPath", System.getProperty("library"))
                .putString("layoutId", System.getProperty("layoutId", "1"))
                .putString("cmsAddress", System.getProperty("cmsAddress", ""))
                .commit();
        // Animation frames then wait for the clock instead of moving it on.
        ShadowChoreographer.setPaused(true);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Starts empty, so the first non-empty description is printed; an empty container prints
        // nothing.
        String shown = "";
        long start = SystemClock.uptimeMillis();
        // seconds defaults to 30 and counts simulated time, not real time.
        long end = start + Long.getLong("seconds", 30) * 1000;
        // Each round sleeps 50 ms of real time so loader threads and the network can progress,
        // then moves the clock 100 ms; 30 seconds therefore takes about 300 rounds.
        while (SystemClock.uptimeMillis() <= end) {
            String now = describe(container);
            if (!now.equals(shown)) {
                // The time shown is simulated seconds since start, e.g. 2.5s after 25 rounds.
                System.out.printf("t=%.1fs%n%s", (SystemClock.uptimeMillis() - start) / 1000.0, now);
                shown = now;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Sized from the laid-out container, so this relies on layout having given it a non-zero
        // size.
        Bitmap screen = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(screen));
        // A relative path, resolved against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    /**
     * Builds one indented line per child with its class and box, adding what each known view type
     * shows.
     */
    static String describe(ViewGroup container)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            s.append("  ").append(view.getClass().getSimpleName()).append(" at ").append(Player.box(view));
            if (view instanceof ImageView) {
                Drawable image = ((ImageView) view).getDrawable();
                // Reports the drawable's intrinsic size, which may differ from the box it is shown
                // in.
                s.append(image == null ? " no image" : " image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
            }
            else if (view instanceof WebView) {
                s.append(" url ").append(shadowOf((WebView) view).getLastLoadedUrl());
            }
            else if (view instanceof VideoView) {
                s.append(" video ").append(shadowOf((VideoView) view).getVideoURIString());
            }
            s.append('\n');
        }
        return s.toString();
    }
}
