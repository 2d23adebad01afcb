package uk.org.galrivio.xmds;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.org.galrivio.logging.PlayerLogger;

/**
 * Sends the requests to the CMS in order, on one worker thread.
 */
public class XmdsQueue
{
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static void add(Callable<?> request)
    {
        worker.execute(() -> {
            try {
                request.call();
                XmdsRetry.record(true);
            }
            catch (Exception e) {
                PlayerLogger.getLogger("XmdsQueue").warn("Request failed: %s", e);
                XmdsRetry.record(false);
            }
        });
    }

    /**
     * Opens a connection to a path of the CMS set in cmsAddress.
     */
    public static HttpURLConnection open(String path) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(XmdsSettings.getCmsAddress() + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * Checks the answer of a connection.
     */
    public static void check(HttpURLConnection connection) throws IOException
    {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(connection.getURL() + " answered " + connection.getResponseCode());
        }
    }
}
