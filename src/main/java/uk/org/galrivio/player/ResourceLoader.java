/*
 * Maps media names to files in the library folder from XmdsSettings and tracks names reported as
 * broken; one shared instance serves every caller, whatever context is passed.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uk.org.galrivio.logging.PlayerLogger;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * The media library on the selected storage.
 */
public class ResourceLoader
{
    private static final ResourceLoader instance = new ResourceLoader();

    /**
     * Resources reported as unusable; they are no longer taken as cached.
     */
    private final Set<String> errors = ConcurrentHashMap.newKeySet();

    public static ResourceLoader get(Context context)
    {
        return instance;
    }

    public static File cacheDir(Context context)
    {
        // The context is not used; the path is whatever XmdsSettings.load set.
        return XmdsSettings.getLibraryPath();
    }

    public static File cacheFile(Context context, String name)
    {
        return new File(cacheDir(context), name);
    }

    public InputStream open(Context context, String name) throws IOException
    {
        return new FileInputStream(cacheFile(context, name));
    }

    public boolean isCached(Context context, String name)
    {
        // A reported name stays uncached for the life of the process, even if its file is
        // replaced.
        return !errors.contains(name) && cacheFile(context, name).isFile();
    }

    /**
     * Whether a local path or file:// URI, URL-encoded, names a file that exists.
     */
    public boolean isCached(String uri)
    {
        try {
            String path = Uri.parse(URLDecoder.decode(uri, "UTF-8")).getPath();
            return path != null && new File(path).isFile();
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM supports, so this branch only satisfies the checked
            // exception.
            return false;
        }
    }

    public void reportError(String name, String message)
    {
        PlayerLogger.getLogger("ResourceLoader").error("%s: %s", name, message);
        // The set is concurrent, so any thread may report.
        errors.add(name);
    }
}
