/*
 * Checks the playlists screen after a start has synced the sample channel. It covers the rows, the
 * link between the action bar tabs and the pager, the search action opening matching cartoons, and
 * the shake that opens the random screen. The setup gives each test a freshly synced screen, and
 * the tests reach its views through Helpers' static fields.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.mibelix.bestclassicrussiancartoons.AppDriver;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsDetailsListActivityTest {

    private PlaylistsDetailsListActivity playlists;

    @Before
    public void openThePlaylists() throws Exception {
        // playlistsScreen serves the sample channel, launches the app and opens the playlists
        // intent it starts, so every test begins after a full first sync.
        playlists = AppDriver.playlistsScreen().get();
    }

    @Test
    public void rowsShowEachPlaylistAndTheTabsAndPagesFollowEachOther() {
        // The controller's setup() has laid out the list, so child 1, the second playlist, exists.
        View row = Helpers.playlistsList.getChildAt(1);
        assertEquals("Союзмультфильм", AppDriver.text(row, R.id.playlistNameTextView));
        assertEquals("2 мультфильма", AppDriver.text(row, R.id.playlistSizeTextView));
        // The row shows the playlist thumbnail at its served width of 48 pixels.
        assertEquals(48, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imagePreview)).getDrawable()).getBitmap().getWidth());
        assertEquals("Все сборники", Helpers.allCartoonsTab.getText());

        // Selecting the favourites tab moves the pager to page 1.
        Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
        assertEquals(1, Helpers.viewPager.getCurrentItem());
        // settle lets the page change run out before the pager is moved back, which must reselect
        // the first tab.
        AppDriver.settle(playlists);
        Helpers.viewPager.setCurrentItem(0);
        assertSame(Helpers.allCartoonsTab, Helpers.actionBar.getSelectedTab());
        // Page 0 of the pager is the playlists list itself.
        assertSame(Helpers.playlistsList, Helpers.pages.get(0));
    }

    @Test
    public void aSubmittedQueryOpensTheCartoonsWhoseTitlesHoldIt() {
        Menu menu = AppDriver.menu(playlists.getWindow().getDecorView());
        // Running the search item through the menu expands its action view, which sets
        // Helpers.searchView before the query is submitted.
        menu.performIdentifierAction(R.id.menu_search, 0);
        Helpers.searchView.setQuery("погоди", true);
        // Submitting the query starts the cartoons screen, opened here from the intent the
        // playlists screen started.
        VideoDetailsListActivity found = AppDriver.open(VideoDetailsListActivity.class, shadowOf(playlists).getNextStartedActivity());
        // Only the three cartoons whose titles contain the query are listed, in this order.
        assertEquals(Arrays.asList("Ну, погоди! Выпуск 1", "Ну, погоди! Выпуск 2", "Ну, погоди! Выпуск 3"),
                AppDriver.titles(Helpers.allCartoonsList));

        // After Back and collapsing the search, page 0 is the full playlists list again with both
        // rows.
        found.onBackPressed();
        menu.findItem(R.id.menu_search).collapseActionView();
        assertSame(Helpers.playlistsList, Helpers.pages.get(0));
        assertEquals(2, Helpers.playlistsList.getAdapter().getCount());
    }

    @Test
    public void onlyAJoltOpensTheRandomScreenAndAnEmptyListGetsAToast() {
        // Readings near gravity, about 9.81, are not a shake, so nothing is started.
        AppDriver.accelerate(9.81f, 9.9f, 9.7f, 9.81f);
        assertNull(shadowOf(playlists).getNextStartedActivity());

        Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
        // A jolt while the favourites tab shows, empty after a fresh sync, gives the empty-list
        // toast instead of the random screen.
        AppDriver.accelerate(25f);
        assertEquals("Список пуст", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(playlists).getNextStartedActivity());

        Helpers.actionBar.selectTab(Helpers.allCartoonsTab);
        // a jolt held over two readings is one shake
        AppDriver.accelerate(9.81f, 25f, 25f);
        // The jolt held over two readings starts exactly one random screen, as the second null
        // check confirms.
        assertEquals(RandomMovieActivity.class.getName(), shadowOf(playlists).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(playlists).getNextStartedActivity());
    }
}
