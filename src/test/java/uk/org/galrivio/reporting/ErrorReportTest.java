/*
 * Checks that failed sends to the CMS are counted while playback goes on, and that a later
 * successful send resets the count. The first Player has its CMS stopped before start, so each
 * send fails and the count rises while the page region still moves on after its 10 seconds. A
 * second Player with a live CMS receives the bad-URI warning, and the count drops to 0. Both
 * players share the application context, so the count carries from the first into the second.
 */
package uk.org.galrivio.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsRetry;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest
{
    /**
     * r1 is a plain page lasting 10 seconds; r2 has an undecodable URI, which makes the player
     * send a warning.
     */
    private static final String LAYOUT = "<region id='r1' name='a' left='0' top='0' width='100' height='100'>"
            + "<media id='1' type='webpage' duration='10'><options><uri>http%3A%2F%2F127.0.0.1%3A9%2F</uri></options></media></region>"
            + "<region id='r2' name='b' left='100' top='0' width='100' height='100'>"
            + "<media id='2' type='webpage' duration='10'><options><uri>%zz</uri></options></media></region>";

    @Test
    public void failedSendsAreCountedWhilePlayingGoesOnAndAGoodSendClearsThem() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        try (Player player = new Player(LAYOUT)) {
            // Stopped before start, so even the first send fails.
            player.stopCms();
            player.start();
            player.waitFor(() -> XmdsRetry.getAttempts(context, false) == 1);
            View page = player.views()[0];
            // Passing the 10-second duration starts a new pass, and with it another failed send,
            // bringing the count to 2.
            player.advance(10000);
            player.waitFor(() -> XmdsRetry.getAttempts(context, false) == 2);
            assertNotSame(page, player.views()[0]);
        }
        try (Player player = new Player(LAYOUT).start()) {
            // Both must hold: the warning reached the log, and the success reset the count to 0.
            player.waitFor(() -> player.log.size() == 1 && XmdsRetry.getAttempts(context, false) == 0);
            assertEquals("warning WebPage: Initialize error due to bad encoding of URI for MediaId 2", player.log.get(0));
        }
    }
}
