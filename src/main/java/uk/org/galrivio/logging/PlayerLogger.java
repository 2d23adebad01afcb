/*
 * Wraps android.util.Log so call sites can write printf-style messages under one fixed tag;
 * getLogger makes a new instance on each call.
 */
package uk.org.galrivio.logging;

import android.util.Log;

/**
 * Logs formatted messages under a tag.
 */
public class PlayerLogger
{
    private final String tag;

    private PlayerLogger(String tag)
    {
        this.tag = tag;
    }

    public static PlayerLogger getLogger(String tag)
    {
        return new PlayerLogger(tag);
    }

    /**
     * Formats eagerly with String.format, so a placeholder without a matching argument throws
     * before anything is logged.
     */
    public void debug(String format, Object... args)
    {
        Log.d(tag, String.format(format, args));
    }

    public void info(String format, Object... args)
    {
        Log.i(tag, String.format(format, args));
    }

    public void warn(String format, Object... args)
    {
        Log.w(tag, String.format(format, args));
    }

    public void error(String format, Object... args)
    {
        Log.e(tag, String.format(format, args));
    }
}
