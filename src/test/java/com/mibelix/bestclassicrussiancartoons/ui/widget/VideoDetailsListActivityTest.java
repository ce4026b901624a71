/*
 * Robolectric tests for the cartoons screen that opens when the first playlist row is tapped on
 * the playlists screen. The @Before step builds the playlists screen through AppDriver, clicks its
 * first row and opens VideoDetailsListActivity with what AppDriver.awaitNext returns for that
 * screen. The tests read the lists, tabs, action bar and play flag through static fields of
 * Helpers, so those fields hold this screen's views during a test. touch and drag build raw
 * MotionEvents and then advance the main looper, so handlers the rows post get to run before the
 * asserts.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.mibelix.bestclassicrussiancartoons.AppDriver;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailsListActivityTest {

    /**
     * Title of the first cartoon of the first playlist: the top row in name order and the name in
     * the favourite toasts.
     */
    private static final String FIRST = "Ну, погоди! Выпуск 1";
    /**
     * The controller is kept, not just the activity, so the last test can pause and resume the
     * playlists screen after going back to it.
     */
    private ActivityController<PlaylistsDetailsListActivity> playlists;
    private VideoDetailsListActivity cartoons;

    @Before
    public void openTheFirstPlaylist() throws Exception {
        playlists = AppDriver.playlistsScreen();
        Helpers.playlistsList.performItemClick(Helpers.playlistsList.getChildAt(0), 0, 0);
        cartoons = AppDriver.open(VideoDetailsListActivity.class, AppDriver.awaitNext(playlists.get()));
    }

    /**
     * Icons may be plain colours or bitmaps; a bitmap is sampled at pixel (16, 16), so it must be
     * at least 17 pixels each way, and any other Drawable type fails the cast.
     */
    private static int color(Drawable drawable) {
        if (drawable instanceof ColorDrawable)
            return ((ColorDrawable) drawable).getColor();
        return ((BitmapDrawable) drawable).getBitmap().getPixel(16, 16);
    }

    /**
     * Resolves a colour resource to the same ARGB int that color(Drawable) returns, so the two can
     * be compared with assertEquals.
     */
    private int color(int colorId) {
        return cartoons.getResources().getColor(colorId);
    }

    private static void touch(View row, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are both now, y is fixed at 10 and the meta state is 0;
        // only x and the action vary between calls.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        // Advancing the Robolectric clock by 50 ms runs whatever the row posted with a delay up to
        // then, as a real gap between touches would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Drags a row sideways, right for a positive direction, as far as a finger would go. */
    private static void drag(View row, int direction) {
        // The drag starts 10 px in from the edge it moves away from. For a row 1000 px wide
        // dragged right, x goes 10, then 110, 210 … 810 over eight moves, and the finger lifts at
        // 810 (10 + 0.8 × 1000); dragged left it goes 990 down to 190.
        float x = direction > 0 ? 10 : row.getWidth() - 10;
        touch(row, MotionEvent.ACTION_DOWN, x);
        for (int step = 1; step <= 8; step++)
            touch(row, MotionEvent.ACTION_MOVE, x + direction * step * row.getWidth() / 10f);
        touch(row, MotionEvent.ACTION_UP, x + direction * row.getWidth() * 0.8f);
        // 600 ms of looper time after the lift lets the work the row posts after release finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void aTapOnAPlaylistOpensItsCartoons() {
        assertEquals(Arrays.asList(FIRST, "Ну, погоди! Выпуск 2", "Ну, погоди! Выпуск 3"), AppDriver.titles(Helpers.allCartoonsList));
        View row = Helpers.allCartoonsList.getChildAt(0);
        assertEquals(FIRST, AppDriver.text(row, R.id.cartoonNameTextView));
        assertEquals("Волк гонится за Зайцем по городу.", AppDriver.text(row, R.id.cartoonDescriptionTextView));
        // 9 min 47 s is 587 seconds shown in the app's minutes-and-seconds form.
        assertEquals("9мин. 47сек.", AppDriver.text(row, R.id.cartoonDurationTextView));
        // A cartoon that is not a favourite keeps its star INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.favoritesIcon).getVisibility());
        assertEquals(47, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imagePreview)).getDrawable()).getBitmap().getWidth());
        assertEquals("Все мультфильмы", Helpers.allCartoonsTab.getText());
        assertEquals("Избранное", Helpers.favCartoonsTab.getText());
    }

    @Test
    public void theFirstMenuItemOrdersByDurationOrByName() {
        // performIdentifierAction runs the menu item as a tap on it would, without drawing the
        // menu.
        Menu menu = AppDriver.menu(cartoons.getWindow().getDecorView());
        menu.performIdentifierAction(R.id.menu_orderBy, 0);
        assertEquals(Arrays.asList("Ну, погоди! Выпуск 2", FIRST, "Ну, погоди! Выпуск 3"), AppDriver.titles(Helpers.allCartoonsList));
        assertEquals("По длительности", menu.getItem(0).getTitle());
        // Icon colours are compared as opaque ARGB ints through color(Drawable).
        assertEquals(0xFF8E24AA, color(menu.getItem(0).getIcon()));

        // A second press of the same item switches back, putting FIRST on top again.
        menu.performIdentifierAction(R.id.menu_orderBy, 0);
        assertEquals(FIRST, AppDriver.titles(Helpers.allCartoonsList).get(0));
        assertEquals("По названию", menu.getItem(0).getTitle());
        assertEquals(0xFF1E88E5, color(menu.getItem(0).getIcon()));
    }

    @Test
    public void aTapPlaysTheCartoonUntilThePlayerReturns() {
        View row = Helpers.allCartoonsList.getChildAt(1);
        // Raw DOWN and UP events are used instead of performItemClick so the row's own touch
        // handling, which sets its background, runs too.
        touch(row, MotionEvent.ACTION_DOWN, 20);
        touch(row, MotionEvent.ACTION_UP, 20);
        // The intent is taken from the started-for-result queue to check its request code;
        // Robolectric also records it as a plain started activity, which the next assert takes
        // out, leaving that queue empty for the check at 121.
        ShadowActivity.IntentForResult player = shadowOf(cartoons).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, player.intent.getAction());
        assertEquals("http://www.youtube.com/watch?v=nupogodi02", player.intent.getDataString());
        assertEquals(10, player.requestCode);
        assertEquals(player.intent, shadowOf(cartoons).getNextStartedActivity());
        // The tapped row keeps its pressed colour for as long as the player is open.
        assertEquals(color(R.color.list_item_on_touch_color), color(row.getBackground()));
        assertEquals("Ну, погоди! Выпуск 2", ShadowToast.getTextOfLatestToast());

        View other = Helpers.allCartoonsList.getChildAt(0);
        touch(other, MotionEvent.ACTION_DOWN, 20);
        touch(other, MotionEvent.ACTION_UP, 20);
        // While the player is open, a tap on another row starts nothing.
        assertNull(shadowOf(cartoons).getNextStartedActivity());

        // The result goes back under request code 10; only after it is the row's default colour
        // restored and Helpers.isInPlayMode false.
        shadowOf(cartoons).receiveResult(player.intent, Activity.RESULT_CANCELED, null);
        assertEquals(color(R.color.list_item_default_color), color(row.getBackground()));
        assertFalse(Helpers.isInPlayMode);
    }

    @Test
    public void aRowDraggedRightIsAFavouriteUntilDraggedLeftOnAFavouritesPage() {
        View row = Helpers.allCartoonsList.getChildAt(0);
        drag(row, 1);
        Vibrator vibrator = (Vibrator) cartoons.getSystemService(Context.VIBRATOR_SERVICE);
        // A drag that adds a favourite vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favoritesIcon).getVisibility());
        assertEquals(FIRST + " добавлен в избранное", ShadowToast.getTextOfLatestToast());
        // The drag writes straight to the database, and the favourites list is filled at once
        // without a tab switch.
        assertEquals(Arrays.asList(FIRST), AppDriver.column("SELECT name FROM cartoons_table WHERE is_favorite = 1"));
        assertEquals(Arrays.asList(FIRST), AppDriver.titles(Helpers.favCartoonsList));

        Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
        AppDriver.settle(cartoons);
        // On the favourites page the drag goes left, and that removes the cartoon: no row has
        // is_favorite = 1 afterwards.
        drag(Helpers.favCartoonsList.getChildAt(0), -1);
        assertEquals(FIRST + " удалён из избранного", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), AppDriver.column("SELECT name FROM cartoons_table WHERE is_favorite = 1"));

        // Back on the playlists screen, its favourites page lists what was added on this one.
        Helpers.actionBar.selectTab(Helpers.allCartoonsTab);
        AppDriver.settle(cartoons);
        // Row 2 in name order is Выпуск 3, so it becomes the only favourite, since FIRST was taken
        // off at 141.
        drag(Helpers.allCartoonsList.getChildAt(2), 1);
        cartoons.onBackPressed();
        // Pausing and resuming drives the playlists screen's onResume, after which
        // Helpers.favCartoonsList is read again.
        playlists.pause().resume();
        assertEquals(Arrays.asList("Ну, погоди! Выпуск 3"), AppDriver.titles(Helpers.favCartoonsList));
    }
}
