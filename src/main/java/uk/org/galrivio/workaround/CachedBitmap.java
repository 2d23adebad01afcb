/*
 * Wraps a decoded bitmap with its cache key and a holder count; media call retain and release, and
 * dispose recycles the bitmap and drops it from ImageCache only while the count is zero.
 */
package uk.org.galrivio.workaround;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.Objects;

import uk.org.galrivio.player.ImageCache;

/**
 * A decoded image held in the ImageCache, counting the media that hold it; recycled once none does.
 */
public class CachedBitmap extends BitmapDrawable
{
    private final String key;
    private int holders;
    private int imageWidth;
    private int imageHeight;

    public CachedBitmap(String key, Resources resources, Bitmap bitmap)
    {
        // A null bitmap throws NullPointerException here.
        super(resources, Objects.requireNonNull(bitmap));
        this.key = key;
    }

    public synchronized void retain()
    {
        holders++;
    }

    public synchronized void release()
    {
        // Floors at zero, so extra releases cannot push the count negative.
        if (holders > 0) {
            holders--;
        }
    }

    public synchronized void dispose()
    {
        if (holders == 0) {
            ImageCache.remove(key, this);
            getBitmap().recycle();
        }
    }

    public boolean isReady()
    {
        // False once dispose has recycled the bitmap, even while the drawable is still referenced.
        return !getBitmap().isRecycled();
    }

    public void setImageSize(int width, int height)
    {
        imageWidth = width;
        imageHeight = height;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    public int getImageHeight()
    {
        return imageHeight;
    }
}
