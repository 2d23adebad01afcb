/*
 * Keeps one process-wide map of decoded images by key; every access is synchronized on the class.
 */
package uk.org.galrivio.player;

import java.util.HashMap;
import java.util.Map;

import uk.org.galrivio.workaround.CachedBitmap;

/**
 * Decoded images by cache key, shared by the image media.
 */
public class ImageCache
{
    private static final Map<String, CachedBitmap> bitmaps = new HashMap<>();

    public static synchronized CachedBitmap get(String key)
    {
        return bitmaps.get(key);
    }

    public static synchronized void put(String key, CachedBitmap bitmap)
    {
        bitmaps.put(key, bitmap);
    }

    public static synchronized void remove(String key, CachedBitmap bitmap)
    {
        // Removes only if the key still maps to this instance, so a newer bitmap under the same
        // key stays.
        bitmaps.remove(key, bitmap);
    }
}
