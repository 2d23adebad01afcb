/*
 * Each report logs itself when constructed, at error or warning level. When XmdsQueue runs call,
 * it sends level, tag and message as a URL-encoded form POST to the CMS path /log.
 */
package uk.org.galrivio.reporting;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import uk.org.galrivio.logging.PlayerLogger;
import uk.org.galrivio.xmds.XmdsQueue;

/**
 * A failure, logged here and sent to the CMS log.
 */
public class ErrorReport implements Callable<Void>
{
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_WARNING = "warning";

    private final String level;
    private final String tag;
    private final String message;

    public ErrorReport(Context context, String tag, String message)
    {
        this(context, LEVEL_ERROR, tag, message);
    }

    public ErrorReport(Context context, String level, String tag, String message)
    {
        this.level = level;
        this.tag = tag;
        this.message = message;
        // Any level other than "error" is logged as a warning.
        if (LEVEL_ERROR.equals(level)) {
            PlayerLogger.getLogger(tag).error("%s", message);
        }
        else {
            PlayerLogger.getLogger(tag).warn("%s", message);
        }
    }

    @Override
    public Void call() throws Exception
    {
        HttpURLConnection connection = XmdsQueue.open("/log");
        // Enabling output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "level=" + Uri.encode(level) + "&tag=" + Uri.encode(tag) + "&message=" + Uri.encode(message);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code here completes the exchange; a non-200 answer throws, and
        // XmdsQueue counts that as a failed request.
        XmdsQueue.check(connection);
        return null;
    }
}
