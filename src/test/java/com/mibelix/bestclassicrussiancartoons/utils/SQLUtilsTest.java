/*
 * Robolectric tests for SQLUtils against a real SQLite file built in the test application. Each
 * test starts from createDataBase plus four stored cartoons over two playlists, and both name
 * order and search are switched through static Helpers fields that getCartoons reads. The tests
 * cover playlist listing and ordering, favourites that are set by title across playlists,
 * case-insensitive title search, and the file being replaced when its stored version differs.
 */
package com.mibelix.bestclassicrussiancartoons.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mibelix.bestclassicrussiancartoons.AppDriver;
import com.mibelix.bestclassicrussiancartoons.domain.Video;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLUtilsTest {

    private SQLUtils sqlUtils;

    @Before
    public void storeCartoons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resources are set on Helpers before SQLUtils is built.
        Helpers.setResources(context.getResources());
        sqlUtils = new SQLUtils(context);
        sqlUtils.createDataBase();
        sqlUtils.addCartoonsData(Arrays.asList(
                cartoon("nupogodi", "Ну, погоди!", 587, "PL1"),
                cartoon("pooh1", "Винни-Пух", 642, "PL1"),
                cartoon("pooh2", "Винни-Пух", 655, "PL2"),
                cartoon("antoshka", "Антошка", 300, "PL2")));
        // isOrderByName is static and the first test turns it off, so it is reset here for each
        // test, whatever order the tests run in.
        Helpers.isOrderByName = true;
    }

    private static Video cartoon(String id, String title, int duration, String playlistId) {
        // Only id, title, duration and playlist differ between test cartoons; the other
        // constructor arguments are empty, zero or null.
        return new Video(id, title, "", "", null, 0, "", duration, "", playlistId);
    }

    private static List<String> ids(List<Video> cartoons) {
        List<String> ids = new ArrayList<String>();
        for (Video cartoon : cartoons)
            ids.add(cartoon.getVideoId());
        return ids;
    }

    @Test
    public void aPlaylistsCartoonsComeByNameOrDurationAndFavouritesByTitleFromAll() {
        // By name, Винни-Пух (В) comes before Ну, погоди! (Н); by duration, 587 s comes before 642
        // s, which reverses them.
        assertEquals(Arrays.asList("pooh1", "nupogodi"), ids(sqlUtils.getCartoons(false, "PL1")));
        Helpers.isOrderByName = false;
        assertEquals(Arrays.asList("nupogodi", "pooh1"), ids(sqlUtils.getCartoons(false, "PL1")));

        // Favourites are set by title, so both Винни-Пух rows are marked, pooh2 from the other
        // playlist included.
        sqlUtils.addRemoveFavorites("Винни-Пух", 1);
        sqlUtils.addRemoveFavorites("Антошка", 1);
        // true with a null playlist lists favourites from every playlist; here antoshka, pooh1,
        // pooh2 fits both title order and duration order (300, 642, 655).
        assertEquals(Arrays.asList("antoshka", "pooh1", "pooh2"), ids(sqlUtils.getCartoons(true, null)));
        // Under duration order, index 1 of PL1 is pooh1, which now carries favourite flag 1.
        assertEquals(1, sqlUtils.getCartoons(false, "PL1").get(1).getIsFavorite());
        // Passing 0 clears every row with that title, which leaves only Антошка.
        sqlUtils.addRemoveFavorites("Винни-Пух", 0);
        assertEquals(Arrays.asList("antoshka"), ids(sqlUtils.getCartoons(true, null)));
    }

    @Test
    public void searchFindsTitlesHoldingTheQueryInAnyLetterCase() {
        // "ну" matches only "Ну, погоди!"; "ПУХ" in capitals still matches both Винни-Пух rows, so
        // case is ignored for Cyrillic too.
        Helpers.searchResultText = "ну";
        assertEquals(Arrays.asList("nupogodi"), ids(sqlUtils.getCartoons(false, null)));
        Helpers.searchResultText = "ПУХ";
        assertEquals(Arrays.asList("pooh1", "pooh2"), ids(sqlUtils.getCartoons(false, null)));
        Helpers.searchResultText = "мурзилка";
        assertEquals(Arrays.asList(), ids(sqlUtils.getCartoons(false, null)));
        // An empty query filters nothing and returns all four cartoons from both playlists.
        Helpers.searchResultText = "";
        assertEquals(4, sqlUtils.getCartoons(false, null).size());
    }

    @Test
    public void aFileOfAnotherVersionIsReplacedByTheBundledOneBeforeItIsOpened() throws Exception {
        // the file that the app's previous version left, holding a channel's worth of cartoons
        List<Video> channel = new ArrayList<Video>();
        // Twenty more cartoons make the stored file plainly non-empty before it is replaced.
        for (int i = 0; i < 20; i++)
            channel.add(cartoon("cartoon" + i, "Мультфильм " + i, 600, "PL3"));
        sqlUtils.addCartoonsData(channel);
        // The SQLite user_version header field is set so that createDataBase meets a file whose
        // version differs from the app's.
        AppDriver.execute("PRAGMA user_version = 13");

        sqlUtils.createDataBase();
        // After the second createDataBase none of the 24 stored cartoons remain.
        assertTrue(sqlUtils.isDatabaseEmpty());
    }
}
