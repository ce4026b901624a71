/*
 * Checks the random screen that a shake on a playlist's cartoons opens. A chosen cartoon's
 * thumbnail spins with a toast of its title while a countdown image steps from 5 to 0, and then a
 * view intent plays the cartoon. The setup opens the screen from the intent the shake started,
 * with the choreographer paused. Idling the main looper then advances the countdown by its clock
 * without running the endless spin's frames. The number shown is read from the centre pixel of the
 * countdown image and matched against NUMBERS.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.mibelix.bestclassicrussiancartoons.AppDriver;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RandomMovieActivityTest {

    /** The colours of the countdown images num0 to num5. */
    private static final int[] NUMBERS = {0xFF3949AB, 0xFF00ACC1, 0xFF7CB342, 0xFFFDD835, 0xFFF4511E, 0xFFE53935};
    /**
     * Kept so a test can pause and resume the screen through its lifecycle.
     */
    private ActivityController<RandomMovieActivity> randomScreen;
    private RandomMovieActivity random;

    /** Opens the first playlist's cartoons and shakes the phone there, once, with a jolt held over two readings. */
    @Before
    public void shakeOnTheCartoonsScreen() throws Exception {
        ActivityController<PlaylistsDetailsListActivity> playlists = AppDriver.playlistsScreen();
        // Clicking the first row starts that playlist's cartoons screen.
        Helpers.playlistsList.performItemClick(Helpers.playlistsList.getChildAt(0), 0, 0);
        // The playlists screen is paused before the cartoons screen opens and the shake comes.
        playlists.pause();
        ActivityController<VideoDetailsListActivity> cartoons = AppDriver.controller(VideoDetailsListActivity.class, shadowOf(playlists.get()).getNextStartedActivity());
        AppDriver.accelerate(9.81f, 25f, 25f);
        Intent shaken = shadowOf(cartoons.get()).getNextStartedActivity();
        // The shake starts exactly one activity from the cartoons screen.
        assertNull(shadowOf(cartoons.get()).getNextStartedActivity());
        // The cartoons screen is paused before the random screen is created over it.
        cartoons.pause();
        // The spin is endless: frames wait for the clock, or idling would run it on for seconds.
        ShadowChoreographer.setPaused(true);
        randomScreen = AppDriver.controller(RandomMovieActivity.class, shaken);
        random = randomScreen.get();
    }

    private int countdownColor() {
        Bitmap number = ((BitmapDrawable) ((ImageView) random.findViewById(R.id.imageCountDown)).getDrawable()).getBitmap();
        // Each countdown image is one colour, so its centre pixel is enough to tell which number
        // shows.
        return number.getPixel(number.getWidth() / 2, number.getHeight() / 2);
    }

    private static void idle(long millis) {
        // Moves the main looper clock on by millis and runs the messages due by then; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The cartoon whose title the toast shows, after its thumbnail is checked to be spinning. */
    private Video spinning() {
        ImageView image = (ImageView) random.findViewById(R.id.imageToRotate);
        // A non-null animation on the image shows the spin was started.
        assertNotNull(image.getAnimation());
        // The toast carries the chosen cartoon's title, and the spinning image must show that
        // cartoon's thumbnail bitmap.
        for (Video cartoon : Helpers.activeCartoons) {
            if (cartoon.getTitle().equals(ShadowToast.getTextOfLatestToast())) {
                assertEquals(cartoon.getThumbnail(), ((BitmapDrawable) image.getDrawable()).getBitmap());
                return cartoon;
            }
        }
        throw new AssertionError("no cartoon of the list titled " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRandomCartoonSpinsWhileTheCountTicksDownThenPlays() {
        Video chosen = spinning();
        // Each number shows for 1500 ms: 5 at the start, 4 after 1500 ms, and so on down to 0
        // after 7500 ms.
        for (int number = 5; number >= 0; number--) {
            assertEquals(NUMBERS[number], countdownColor());
            idle(1500);
        }
        assertTrue(shadowOf(random.mSoundPool).wasResourcePlayed(R.raw.tick_sound2));
        assertTrue(shadowOf(random.mSoundPool).wasResourcePlayed(R.raw.tick_sound));
        // After six steps, 9000 ms in, nothing has been started yet.
        assertNull(shadowOf(random).getNextStartedActivity());
        idle(500);
        // 500 ms after that, at 9500 ms, the view intent for the chosen cartoon has been started.
        Intent player = shadowOf(random).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("http://www.youtube.com/watch?v=" + chosen.getVideoId(), player.getDataString());
    }

    @Test
    public void aNewShakeRestartsTheCountEvenAfterAPauseAndBackStopsIt() {
        for (int shake = 0; shake < 2; shake++) {
            // Two steps of 1500 ms bring the count from 5 down to 3.
            idle(1500);
            idle(1500);
            assertEquals(NUMBERS[3], countdownColor());
            int toasts = ShadowToast.shownToastCount();
            AppDriver.accelerate(9.81f, 25f, 25f);
            // idle(0) runs the work the shake posted, which resets the count to 5 and shows one
            // more toast for a newly chosen cartoon.
            idle(0);
            assertEquals(NUMBERS[5], countdownColor());
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            spinning();
            // Pausing and resuming between rounds checks that a shake still restarts the count
            // after a pause.
            randomScreen.pause().resume();
        }

        random.onBackPressed();
        assertTrue(random.isFinishing());
        // Seven steps make 10500 ms, past the 9500 ms the count needs to play, yet nothing starts,
        // so Back stopped the countdown.
        for (int tick = 0; tick < 7; tick++)
            idle(1500);
        assertNull(shadowOf(random).getNextStartedActivity());
    }
}
