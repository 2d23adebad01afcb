/*
 * Prepares a web page item whose "uri" property the parent class later loads into its WebView. The
 * uri is decoded, and any user:password part is copied into the username and password properties
 * that the parent's HTTP auth handler reads. With default mode, no offsets and 100% scaling the
 * page is shown as is. Otherwise the content comes either from the parent's XMDS refresh path or
 * from a local HTML wrapper that shifts and zooms the page inside an iframe.
 */
package uk.org.galrivio.media;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import com.google.common.html.HtmlEscapers;

import uk.org.galrivio.reporting.ErrorReport;
import uk.org.galrivio.player.ResourceLoader;
import uk.org.galrivio.xmds.XmdsQueue;
import uk.org.galrivio.xmds.XmdsRetry;
import uk.org.galrivio.xmds.XmdsSettings;

public class WebPageMedia extends WebViewMedia {
    public final String tag2 = "XFA:WebPage";

    private String cacheFile;

    @Override
    public void initialise() {
        super.initialise();

        try {
            // Handle old logins for Webpages
            String uri = URLDecoder.decode(mediaProperties.get("uri") , "UTF-8");
            mediaProperties.put("uri", uri);
            // The decoded value is stored back first, so this parse and every later load use the
            // decoded form.
            URI webPageUri = new URI(mediaProperties.get("uri"));
            String userInfo = webPageUri.getUserInfo();
            if (userInfo != null) {
                // User info without a colon has no second element, so index 1 throws and ends up
                // in the catch below.
                String[] userCredentials = userInfo.split(":");
                mediaProperties.put("username", userCredentials[0]);
                mediaProperties.put("password", userCredentials[1]);
            }
        } catch (Exception e) {
            XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
                    ErrorReport.LEVEL_WARNING, "WebPage",
                    "Initialize error due to bad encoding of URI for MediaId " + getMediaId()));
            // Returning here skips setLoaded, so the item is never marked loaded.
            return;
        }

        // Transparency
        transparent = (mediaProperties.getInt("transparency", 1) == 1);

        // Caching
        useCache = XmdsSettings.isCacheEnabled();

        // Parse out our options
        int modeId = Integer.parseInt(mediaProperties.getString("modeid","1"));
        int offsetLeft = Integer.parseInt(mediaProperties.getString("offsetLeft","0"));
        int offsetTop = Integer.parseInt(mediaProperties.getString("offsetTop","0"));
        double scaling = Double.parseDouble(mediaProperties.getString("scaling","100"));
        boolean xmds = (mediaProperties.getString("xmds", "0").equals("1"));

        // Shortcut a loaded state if we don't have any work to do with cloning.
        if (modeId == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
            // There is nothing to crop or scale, so the original uri stays and is loaded directly.
            setLoaded(true);
            return;
        }

        // Fetch through XMDS if asked to or if we are over the retry limit,
        // otherwise build the page locally
        if (xmds || XmdsRetry.getAttempts(activity.getApplicationContext(), false) >= 4) {
            // refresh points uri at the XMDS cache file and may queue a download; an attempt count
            // of 4 or more also takes this path.
            refresh();
        } else {
            startTransitionIn();
        }
    }

    @Override
    public void preDestroy() {
        try {
            // Clean up before we tear down
            cacheFile = null;
        } catch (Exception e) {
            XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
                tag2, "Exception in predestroy: " + e.getMessage()));
        }

        super.preDestroy();
    }

    @Override
    public boolean isReady() {
        // The parent always reports ready, but here readiness follows the initialised state.
        return isInitialised();
    }

    private void startTransitionIn() {
        // Offsets
        int offsetLeft = Integer.parseInt(mediaProperties.getString("offsetLeft","0"));
        int offsetTop = Integer.parseInt(mediaProperties.getString("offsetTop","0"));
        double scaling = Double.parseDouble(mediaProperties.getString("scaling","100"));

        // This uses the same name pattern as updateContent, so both paths share one cache file per
        // layout, region and media.
        cacheFile = region.layout.getId() + "_" + region.regionId + "_" + mediaId + ".html";

        // Build the content
        double w = width;
        // The iframe is made w plus the offset in size and pulled up and left by negative margins,
        // so the region shows the page from the offset point.
        double h = height;
        String zoom = "";
        if (scaling != 100) {
            // For example, width 800 and scaling 50 give w 1600, and zoom 0.5 draws that 1600 px
            // page back into 800 px.
            w = w * (1 / (scaling / 100));
            h = h * (1 / (scaling / 100));
            zoom = "zoom: " + (scaling / 100) + ";";
        }

        // Wrap the page in an offset and scaled iframe
        String fileContent = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head><body style='margin:0; border:0;'>"
                + "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + zoom + "' scrolling=\"no\" width=\"" + (w + offsetLeft) + "px\" height=\"" + (h + offsetTop) + "px\" src=\"" + HtmlEscapers.htmlEscaper().escape(mediaProperties.get("uri")) + "\">"
                + "</body></html>";

        // A failed save is only reported; the uri is still switched to the file and the item is
        // marked loaded.
        saveFile(cacheFile, fileContent);

        // Set the URI to be the cached file URI
        mediaProperties.put("uri", "file://" + ResourceLoader.cacheDir(activity) + File.separator + cacheFile);

        // Loaded now!
        setLoaded(true);
    }
}
