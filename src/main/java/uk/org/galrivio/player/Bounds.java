package uk.org.galrivio.player;

/**
 * A box in the layout's container, in screen pixels.
 */
public class Bounds
{
    public final int top;
    public final int left;
    public final int width;
    public final int height;

    public Bounds(int top, int left, int width, int height)
    {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }
}
