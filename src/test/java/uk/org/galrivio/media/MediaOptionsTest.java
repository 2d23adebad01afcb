/*
 * Checks two MediaOptions rules: how text values read as booleans, and how a west fly-in
 * transition places the view and sets its starting offset and duration.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.view.View;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.Player;

@RunWith(RobolectricTestRunner.class)
public class MediaOptionsTest
{
    @Test
    public void aBooleanOptionIsFalseOnlyWhenMissingEmptyZeroOrFalse()
    {
        MediaOptions options = new MediaOptions();
        options.put("empty", "");
        options.put("zero", "0");
        options.put("no", "False");
        options.put("one", "1");
        options.put("kind", "fadeIn");
        // Expected false for an absent key, an empty value, "0" and the capitalised "False".
        assertFalse(options.getBool("missing") || options.getBool("empty") || options.getBool("zero") || options.getBool("no"));
        // Any other text counts as true, even a non-boolean such as fadeIn.
        assertTrue(options.getBool("one") && options.getBool("kind"));
    }

    @Test
    public void aFlyInComesFromTheNamedEdgeToTheBounds()
    {
        MediaOptions options = new MediaOptions();
        options.put("transIn", "flyIn");
        options.put("transInDirection", "W");
        options.put("transInDuration", "500");
        View view = new View(RuntimeEnvironment.getApplication());
        Animator animator = options.createTransition(new AbsoluteLayout(RuntimeEnvironment.getApplication()), view, new Bounds(20, 10, 300, 200));
        assertEquals(500, animator.getDuration());
        // The view is expected to be placed at the bounds, with the first Bounds argument coming
        // out as y 20 and the second as x 10.
        assertEquals("10,20 300x200", Player.box(view));
        animator.start();
        // -310 is -(x 10 + width 300), so the view starts wholly past the west edge of the
        // container.
        assertEquals(-310f, view.getTranslationX(), 0f);
    }
}
