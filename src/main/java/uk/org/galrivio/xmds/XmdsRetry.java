/*
 * Keeps a count of consecutive failed CMS requests in the default SharedPreferences under one key;
 * XmdsQueue records each result, and getAttempts reads the count and can clear it.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Counts the CMS requests that failed in a row, in the settings.
 */
public class XmdsRetry
{
    private static final String ATTEMPTS = "xmdsAttempts";

    public static int getAttempts(Context context, boolean reset)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int attempts = preferences.getInt(ATTEMPTS, 0);
        if (reset) {
            preferences.edit().remove(ATTEMPTS).apply();
        }
        return attempts;
    }

    static void record(boolean success)
    {
        // Two failures store 1, then 2; the next success stores 0. Uses the preferences that
        // XmdsSettings.load set.
        int attempts = success ? 0 : XmdsSettings.preferences.getInt(ATTEMPTS, 0) + 1;
        XmdsSettings.preferences.edit().putInt(ATTEMPTS, attempts).apply();
    }
}
