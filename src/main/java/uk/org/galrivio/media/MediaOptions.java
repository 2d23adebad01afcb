/*
 * Holds the option elements of one media as strings and reads them with defaults. createTransition
 * turns the transIn options into an Animator and also sets the view's layout params to its bounds.
 */
package uk.org.galrivio.media;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.HashMap;

import uk.org.galrivio.player.Bounds;

/**
 * A media's options from the layout file.
 */
public class MediaOptions extends HashMap<String, String>
{
    public String getString(String key, String defaultValue)
    {
        String value = get(key);
        // A missing key and an empty value both give the default.
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue)
    {
        // The default goes through the same parse as stored text; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    /**
     * True for any value but a missing or empty one, 0 or false.
     */
    public boolean getBool(String key)
    {
        String value = getString(key, "0");
        return !value.equals("0") && !value.equalsIgnoreCase("false");
    }

    /**
     * The transIn transition (fadeIn or flyIn) that brings the view in at its bounds.
     */
    public Animator createTransition(ViewGroup container, View view, Bounds bounds)
    {
        // With no transIn set the kind is empty, which reaches the final else and throws.
        String kind = getString("transIn", "");
        Animator animator;
        if (kind.equals("fadeIn")) {
            animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        }
        else if (kind.equals("flyIn")) {
            // From the container's edge on the side named by transInDirection.
            switch (getString("transInDirection", "N")) {
                case "E":
                    // Each start offset puts the view just outside its final box: with a container
                    // 1920 wide and left 100, it starts 1820 to the right, its left edge on the
                    // container's right edge.
                    animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, container.getWidth() - bounds.left, 0f);
                    break;
                case "S":
                    animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, container.getHeight() - bounds.top, 0f);
                    break;
                case "W":
                    animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -(bounds.left + bounds.width), 0f);
                    break;
                default:
                    animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -(bounds.top + bounds.height), 0f);
            }
        }
        else {
            // Thrown before the layout params are set, so on this path the view's params are left
            // unchanged.
            throw new IllegalArgumentException("Unknown transition " + kind);
        }
        // transInDuration is in milliseconds, 1000 if unset.
        animator.setDuration(getInt("transInDuration", 1000));
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        return animator;
    }
}
