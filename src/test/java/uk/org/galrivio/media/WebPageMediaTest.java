/*
 * Checks the webpage widget in three modes, using four 400x300 regions that tile an 800x600
 * layout. A page can be loaded directly with its URL credentials, or wrapped in a cached iframe
 * file that offsets and zooms it. It can also be fetched from the CMS on the first pass and shown
 * from the cache on the next, with its width placeholder filled in and its DURATION marker used. A
 * fourth region with a badly encoded URI should send one warning to the CMS log.
 */
package uk.org.galrivio.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsSettings;

@RunWith(RobolectricTestRunner.class)
public class WebPageMediaTest
{
    /**
     * The media id is the region id's second character followed by 1, so r3 gives 31 and r4 gives
     * 41; every item lasts 10 seconds.
     */
    private static String region(String id, int left, int top, String options)
    {
        return "<region id='" + id + "' name='" + id + "' left='" + left + "' top='" + top + "' width='400' height='300'>"
                + "<media id='" + id.charAt(1) + "1' type='webpage' duration='10'><options>" + options + "</options></media></region>";
    }

    /**
     * Returns null when no view stands at that box, as for the CMS page before its second pass.
     */
    private static WebView at(Player player, String box)
    {
        for (View view : player.views()) {
            if (Player.box(view).equals(box)) {
                return (WebView) view;
            }
        }
        return null;
    }

    @Test
    public void showsPagesDirectlyWrappedAndThroughTheCms() throws Exception
    {
        // r1 loads directly, r2 is wrapped, r3 goes through the CMS, and r4's URI cannot be
        // decoded; the Player is built but not started, so the resource can be added first.
        try (Player player = new Player(
                region("r1", 0, 0, "<uri>" + Uri.encode("http://user:pw@127.0.0.1:9/page") + "</uri><isPreNavigate>1</isPreNavigate>")
                + region("r2", 400, 0, "<uri>" + Uri.encode("http://127.0.0.1:9/a?b=1&c=2") + "</uri><offsetLeft>10</offsetLeft><scaling>50</scaling>")
                + region("r3", 0, 300, "<uri>http%3A%2F%2F127.0.0.1%3A9%2F</uri><modeid>2</modeid><xmds>1</xmds>")
                + region("r4", 400, 300, "<uri>%zz</uri>"))) {
            // The key is layoutId 1, region r3, media 31, as the /resource handler joins them; it
            // must exist before start so the first fetch gets a 200.
            player.resources.put("1_r3_31", "<meta name=\"viewport\" content=\"width=[[ViewPortWidth]]\"><!-- DURATION=7 -->");
            player.start();
            // The fetched page is expected in the library under the same layout_region_media name
            // plus .html.
            File fetched = new File(player.library, "1_r3_31.html");

            // A plain page, with its credentials given to an HTTP auth request.
            WebView plain = at(player, "0,0 400x300");
            assertEquals("http://user:pw@127.0.0.1:9/page", shadowOf(plain).getLastLoadedUrl());
            String[] given = new String[2];
            // Calling the client's auth callback directly plays the part of a server challenge;
            // the handler records what proceed receives.
            shadowOf(plain).getWebViewClient().onReceivedHttpAuthRequest(plain, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password)
                {
                    given[0] = username;
                    given[1] = password;
                }
            }, "127.0.0.1", "realm");
            assertEquals("user pw", given[0] + " " + given[1]);

            // Offset and zoomed: an iframe wrapper file in the cache.
            WebView wrapped = at(player, "400,0 400x300");
            File wrapper = new File(player.library, "1_r2_21.html");
            assertEquals("file://" + wrapper.getPath(), shadowOf(wrapped).getLastLoadedUrl());
            String html = Files.readString(wrapper.toPath());
            // offsetLeft 10 gives margin-left -10px, no offsetTop gives -0px, and scaling 50 gives
            // zoom 0.5. The frame width is 400 / 0.5 + 10 = 810, and the ampersand in the query is
            // escaped in the src attribute.
            assertTrue(html, html.contains("margin-left:-10px; margin-top:-0px;zoom: 0.5;") && html.contains("width=\"810.0px\"")
                    && html.contains("src=\"http://127.0.0.1:9/a?b=1&amp;c=2\""));

            // Through the CMS: fetched now, not shown yet; a bad URI is reported.
            player.waitFor(() -> fetched.exists() && player.log.size() == 1);
            assertNull(at(player, "0,300 400x300"));
            assertEquals("warning WebPage: Initialize error due to bad encoding of URI for MediaId 41", player.log.get(0));

            // Next pass: shown from the cache, width filled in, for the marker's 7 seconds.
            player.advance(10000);
            WebView cached = at(player, "0,300 400x300");
            assertEquals(XmdsSettings.getBaseUri() + "1_r3_31.html", shadowOf(cached).getLastLoadedUrl());
            // [[ViewPortWidth]] has been replaced in the cached file by the region width, 400.
            assertEquals("<meta name=\"viewport\" content=\"width=400\"><!-- DURATION=7 -->", Files.readString(fetched.toPath()));
            // r1 was replaced at the 10-second mark too, so its current view is read again before
            // the next step.
            plain = at(player, "0,0 400x300");
            // The cached page's DURATION=7 is expected to cut its 10 seconds to 7, so after 7 more
            // seconds r3 has a new view while r1, 7 seconds into its 10, keeps its own.
            player.advance(7000);
            assertNotSame(cached, at(player, "0,300 400x300"));
            assertSame(plain, at(player, "0,0 400x300"));
        }
    }
}
