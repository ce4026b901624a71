/*
 * Starts the app from its launcher intent against a locally served channel and checks what a start
 * does. It covers the flipping card and update dialog, the first sync into the database, and a
 * failed connection with or without stored data. It also covers Back and Exit, which decide
 * whether the playlists screen is reopened. Each test goes through AppDriver, which points
 * Helpers.apiBaseUrl at the server, and then reads the app's state through Helpers' static fields
 * and the database.
 */
package com.mibelix.bestclassicrussiancartoons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.ui.widget.CardBackFragment;
import com.mibelix.bestclassicrussiancartoons.ui.widget.PlaylistsDetailsListActivity;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BestRussianCartoonsActivityTest {

    /**
     * Casts the newest dialog to ProgressDialog, so the cast fails if some other kind of dialog
     * was shown last.
     */
    private static String dialogMessage() {
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void launcherShowsTheWelcomeCardFlippingWhileItChecksForUpdates() throws Exception {
        AppDriver.serve(AppDriver.SAMPLE_CHANNEL);
        BestRussianCartoonsActivity welcome = AppDriver.launch();

        // Right after launch the card slot already holds a fragment with a view, before any flip
        // has run.
        assertNotNull(welcome.getFragmentManager().findFragmentById(R.id.frameLayout).getView());
        assertEquals(welcome.getString(R.string.ChecksForUpdateMsg), dialogMessage());
        // The flip runs on the main looper, so await idles it until the back face's fragment is in
        // place with its view created.
        AppDriver.await("the card's back face", () -> {
            Fragment card = welcome.getFragmentManager().findFragmentById(R.id.frameLayout);
            return card instanceof CardBackFragment && card.getView() != null;
        });
        // Returns only once the welcome screen has started the next activity, so the update check
        // is seen to finish.
        AppDriver.awaitNext(welcome);
    }

    @Test
    public void firstStartSyncsTheChannelAndOpensThePlaylistsScreen() throws Exception {
        PlaylistsDetailsListActivity playlists = AppDriver.playlistsScreen().get();

        // Playlists are kept in the channel's order, not sorted by title.
        assertEquals("Ну, погоди!", Helpers.playlists.get(0).getTitle());
        assertEquals("Союзмультфильм", Helpers.playlists.get(1).getTitle());
        assertEquals(Arrays.asList("nupogodi01", "nupogodi02", "nupogodi03", "prostokvashino1", "vinnipuh1"),
                AppDriver.column("SELECT video_id FROM cartoons_table ORDER BY video_id"));
        // the stand-in's 48x36 thumbnails, stored and read back one pixel smaller each way
        for (Video cartoon : Helpers.allDBCartoons)
            assertEquals(47, cartoon.getThumbnail().getWidth());
        // Playlist thumbnails keep their served width of 48, while each cartoon thumbnail comes
        // back at 47.
        assertEquals(48, Helpers.playlists.get(0).getThumbnail().getWidth());
        assertEquals(2, Helpers.playlistsList.getAdapter().getCount());
        // The playlists screen stays open once the sync has filled it.
        assertFalse(playlists.isFinishing());
    }

    /** Points the app at a loopback port where nothing listens. */
    private static void noAnswer() throws Exception {
        int closedPort;
        // Port 0 lets the system pick a free loopback port, and try-with-resources closes the
        // socket, so the port is left with no listener and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Only the host and port change; requests still carry the /youtube/v3/ path.
        Helpers.apiBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/youtube/v3/";
    }

    @Test
    public void firstStartWithNoAnswerAsksForAConnectionThenCloses() throws Exception {
        noAnswer();
        BestRussianCartoonsActivity welcome = AppDriver.launch();

        // The connection message replaces the update message in the latest dialog once the failed
        // request returns.
        AppDriver.await("the connection message",
                () -> welcome.getString(R.string.ConnectionToInternetMsg).equals(dialogMessage()));
        assertFalse(welcome.isFinishing());
        // idleFor moves the looper clock four seconds on, running the delayed close; the activity
        // is open before this and finishing after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(welcome.isFinishing());
        // On this path no playlists screen is ever started.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void aLaterStartWithNoAnswerOpensTheStoredPlaylists() throws Exception {
        // A first start fills the database, so the start below has stored playlists to fall back
        // on.
        AppDriver.playlistsScreen();
        noAnswer();
        AppDriver.open(PlaylistsDetailsListActivity.class, AppDriver.awaitNext(AppDriver.launch()));
        // The counts match those after a full sync: 2 playlists and 5 cartoons.
        assertEquals(2, Helpers.playlistsList.getAdapter().getCount());
        assertEquals(5, Helpers.allDBCartoons.size());
    }

    @Test
    public void backFromThePlaylistsReopensThemAfterASecondUnlessBackOrExitComesFirst() throws Exception {
        AppDriver.serve(AppDriver.SAMPLE_CHANNEL);
        BestRussianCartoonsActivity welcome = AppDriver.launch();
        Intent playlistsIntent = AppDriver.awaitNext(welcome);
        PlaylistsDetailsListActivity playlists = AppDriver.open(PlaylistsDetailsListActivity.class, playlistsIntent);

        playlists.onBackPressed();
        assertTrue(playlists.isFinishing());
        // receiveResult delivers the playlists screen's cancelled result to the welcome screen,
        // which answers with the press-back-again toast.
        shadowOf(welcome).receiveResult(playlistsIntent, Activity.RESULT_CANCELED, null);
        assertEquals(welcome.getString(R.string.ClickBackAgainMsg), ShadowToast.getTextOfLatestToast());
        // After 1000 ms of looper clock with no second Back, the welcome screen starts the
        // playlists screen again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        playlistsIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PlaylistsDetailsListActivity.class.getName(), playlistsIntent.getComponent().getClassName());

        // Exit on the playlists screen closes it; Exit on the welcome screen within the second
        // closes that too, and nothing reopens.
        playlists = AppDriver.open(PlaylistsDetailsListActivity.class, playlistsIntent);
        // The Exit item is run through the window's options panel, the path a tap on it takes.
        playlists.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.menu_exit, 0);
        assertTrue(playlists.isFinishing());
        shadowOf(welcome).receiveResult(playlistsIntent, Activity.RESULT_CANCELED, null);
        // Exit is chosen on the welcome screen before the reopening delay runs out.
        shadowOf(welcome).clickMenuItem(R.id.menu_exit);
        assertTrue(welcome.isFinishing());
        // Two seconds on, past the reopening delay, nothing has started, so Exit cancelled the
        // reopen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
