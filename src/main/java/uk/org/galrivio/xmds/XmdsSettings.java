/*
 * Reads every setting once in load into static fields that the getters return; load must run
 * before any getter, and preferences stays shared with XmdsRetry.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import java.io.File;

/**
 * The player's settings, read from the app's default SharedPreferences at start.
 */
public class XmdsSettings
{
    static SharedPreferences preferences;
    private static String cmsAddress;
    private static File libraryPath;
    private static String layoutId;
    private static int hardwareMode;
    private static WebSettings.PluginState pluginState;
    private static boolean cacheEnabled;

    public static void load(Context context)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cmsAddress = preferences.getString("cmsAddress", "");
        // Defaults to a library folder under the app's files directory; mkdirs creates it if
        // needed.
        libraryPath = new File(preferences.getString("libraryPath",
                new File(context.getFilesDir(), "library").getPath()));
        libraryPath.mkdirs();
        layoutId = preferences.getString("layoutId", "");
        // Stored as a string; a non-numeric value throws NumberFormatException from load.
        hardwareMode = Integer.parseInt(preferences.getString("hardwareMode", "-1"));
        // Needs an exact enum name such as OFF; any other value throws IllegalArgumentException.
        pluginState = WebSettings.PluginState.valueOf(preferences.getString("pluginState", "OFF"));
        // Only the exact text "false" turns caching off.
        cacheEnabled = !preferences.getString("cacheEnabled", "true").equals("false");
    }

    public static String getCmsAddress()
    {
        return cmsAddress;
    }

    public static File getLibraryPath()
    {
        return libraryPath;
    }

    public static String getLayoutId()
    {
        return layoutId;
    }

    public static int getHardwareMode()
    {
        return hardwareMode;
    }

    public static WebSettings.PluginState getPluginState()
    {
        return pluginState;
    }

    public static boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    public static String getBaseUri()
    {
        // The trailing slash lets relative names resolve inside the library folder, not beside it.
        return Uri.fromFile(libraryPath) + "/";
    }
}
