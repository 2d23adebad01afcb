/*
 * The constructor checks that a CMS address is set and builds the resource path with encoded ids.
 * call downloads the response body through XmdsQueue into a part file, then moves it over the
 * target in the library.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.Callable;

import uk.org.galrivio.exceptions.DownloadException;
import uk.org.galrivio.player.ResourceLoader;

/**
 * Fetches a media's resource from the CMS into a file of the cache.
 */
public class FileRequest implements Callable<Void>
{
    private final File file;
    private final String path;

    public FileRequest(Context context, String layoutId, String regionId, String mediaId, int width, String cacheFile)
            throws DownloadException
    {
        if (Strings.isNullOrEmpty(XmdsSettings.getCmsAddress())) {
            // Thrown at construction, so no request exists without an address.
            throw new DownloadException("No CMS address is set: cannot fetch " + cacheFile);
        }
        this.file = ResourceLoader.cacheFile(context, cacheFile);
        this.path = "/resource?layoutId=" + Uri.encode(layoutId) + "&regionId=" + Uri.encode(regionId)
                + "&mediaId=" + Uri.encode(mediaId) + "&width=" + width;
    }

    @Override
    public Void call() throws Exception
    {
        HttpURLConnection connection = XmdsQueue.open(path);
        // The status is checked before reading, so an error answer leaves any existing file
        // untouched.
        XmdsQueue.check(connection);
        // Written beside the file first, so a reader never sees half of it.
        File part = new File(file.getPath() + ".part");
        try (InputStream in = connection.getInputStream()) {
            Files.asByteSink(part).writeFrom(in);
        }
        // Guava's move replaces an existing target; if the download threw midway, the part file is
        // left beside it.
        Files.move(part, file);
        return null;
    }
}
