/*
 * Holds static state shared by the app's screens, namely the pager, tabs, list views, loaded video
 * lists and mode flags, plus the helpers that act on it. Lists come from SQLUtils through
 * getCartoons, are wrapped in VideoAdapter instances and stored in the pages Vector, where index 0
 * is the main, playlists or search page and index 1 favorites, matching the two tabs setActionBar
 * builds. setContext and setResources must run first, since most methods read mContext or
 * resources, and the list views and viewPager must be assigned before any adapter method. It also
 * builds YouTube Data API request strings and converts durations, count word forms and bitmap
 * sizes.
 */
package com.mibelix.bestclassicrussiancartoons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.domain.Playlist;
import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.ui.adapter.MyPagerAdapter;
import com.mibelix.bestclassicrussiancartoons.ui.adapter.PlaylistAdapter;
import com.mibelix.bestclassicrussiancartoons.ui.adapter.VideoAdapter;
import com.mibelix.bestclassicrussiancartoons.ui.widget.VideoDetailsListActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

/**
 * Singleton class
 * Represent class for the common use global variables and itemListener between the activities
 */
public class Helpers {
    /**
     * Each adapter method sets a new MyPagerAdapter on it, and the tab listener from setActionBar
     * moves it to page 0 or 1.
     */
    public static ViewPager viewPager;
    public static ActionBar actionBar;
    public static ActionBar.Tab allCartoonsTab;
    public static ActionBar.Tab favCartoonsTab;
    public static ListView allCartoonsList;
    public static ListView favCartoonsList;
    public static ListView searchCartoonsList;
    public static ListView playlistsList;
    public static MyPagerAdapter adapter;
    public static ArrayList<Video> favCartoons;
    /**
     * List whose indexes match the rows on screen: addRemoveFavorite looks up viewHolder.position
     * in it and the shake handler checks its size. setCartoonsAdapter points it at favCartoons or
     * playlistCartoons, setPlaylistAdapter at allDBCartoons.
     */
    public static ArrayList<Video> activeCartoons;
    public static ArrayList<Video> playlistCartoons;
    public static ArrayList<Video> allDBCartoons;

    public static View lastSelectedPlaylist;
    public static ImageView lastSelectedViewFolderImage;
    public static ArrayList<Playlist> playlists;
    public static Tracker mTracker;
    public static Activity cartoonsListActivity;
    public static SearchView searchView;
    public static String searchResultText;
    public static View lastSwipedView;
    /**
     * 0 means the first page; onOptionsItemSelected reselects the matching tab with it after a
     * reload.
     */
    public static int lastPageSelected;
    /**
     * Boxed flags: every if on them unboxes, so each must hold a value before it is read or a
     * NullPointerException is thrown.
     */
    public static Boolean isOrderByName;
    public static Boolean isFavoritesMode;
    public static Boolean isPlaylistMode;
    public static Boolean isFirstAppStart;
    public static Boolean isInPlayMode;
    public static Boolean isCartoonAddedToFavorites;
    /**
     * addRemoveFavorite acts only while this is false and sets it to true, so further calls do
     * nothing until it is set back to false.
     */
    public static Boolean isFavoriteHandled;
    /**
     * Page views for the pager: index 0 holds the main, playlists or search list and index 1 the
     * favorites list; the adapter methods replace entries at those indexes.
     */
    public static Vector<View> pages;
    /**
     * VideoDetailsListActivity builds its screen only when this equals 1 and finishes otherwise.
     */
    public static int isAppWasRestartedCorrectly;

    // this MUST BE set before running the app
    public static String channelId = "YOUR_CHANNEL_ID"; // YouTube channel id
    public static String apiKey = "YOUR_API_KEY";
    public static String apiBaseUrl = "https://www.googleapis.com/youtube/v3/"; // YouTube Data API address
    /**
     * These two strings are concatenated once when the class is initialised, so later changes to
     * channelId or apiKey do not reach them, unlike the getter methods below, which read the
     * fields on each call.
     */
    public static String youtubePlaylistsSnippetsUrl = "https://www.googleapis.com/youtube/v3/playlists?part=snippet&channelId=" + channelId + "&key=" + apiKey;
    public static String youtubePlaylistsContentDetailsUrl = "https://www.googleapis.com/youtube/v3/playlists?part=ContentDetails&channelId=" + channelId + "&key=" + apiKey;
    public static int videosStart = 0;
    public static int videosEnd = 0;
    public static int welcomeActivityMode = 0;  // 0 - checkboxes ; 1 - images
    public static String selectedPlaylistId;

    /**
     * One request asks for at most 50 playlists and passes no page token.
     */
    public static String getPlaylistsUrl() {
        return apiBaseUrl + "playlists?part=contentDetails,snippet,status" +
                "&maxResults=50&channelId=" + channelId + "&key=" + apiKey;
    }

    /**
     * pageToken is inserted as is between two ampersands, so the caller supplies the whole query
     * pair rather than only the token value.
     */
    public static String getSpecificPlaylistUrl(String playlistId, String pageToken) {
        return apiBaseUrl + "playlistItems?part=contentDetails,snippet,status,contentDetails" +
                "&maxResults=50&" + pageToken + "&playlistId=" + playlistId + "&key=" + apiKey;
    }

    public static String getVideoUrl(String videoId) {
        return apiBaseUrl + "videos?part=contentDetails,localizations,snippet,status" +
                "&id=" + videoId + "&key=" + apiKey;
    }

    /**
     * Favorites are loaded without a playlist and also cached in favCartoons, which
     * setCartoonsAdapter relies on; other lists are loaded for selectedPlaylistId, so that id must
     * be set first.
     */
    public static ArrayList<Video> getCartoons(Boolean isFavoritesMode) {
        ArrayList<Video> cartoons = new ArrayList<Video>();

            SQLUtils sqlUtils = new SQLUtils(getContext());
            if (isFavoritesMode) {
                cartoons = sqlUtils.getCartoons(true, null);
                favCartoons = cartoons;
            } else {
                cartoons = sqlUtils.getCartoons(false, selectedPlaylistId);
            }

        return cartoons;
    }

    public static ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Converts an ISO 8601 duration to seconds by splitting on the H, M and S markers. Example:
     * PT1H11M35S loses PT, gives 1 hour, then 11 minutes from the part after H, then 35 seconds
     * from the part after M, for 3600 + 660 + 35 = 4295; PT2H5S takes its seconds from the part
     * after H and gives 7205.
     */
    public static int getFormattedDurationInSec(String duration) {
        // PT1H11M35S
        int seconds = 0;
        int hours = 0;
        int minutes = 0;
        String newDuration = duration.replace("PT", "");
        if (newDuration.contains("H")) {
            hours = Integer.parseInt(newDuration.split("H")[0]);
            if (newDuration.contains("M")) {
                minutes = Integer.parseInt(newDuration.split("H")[1].split("M")[0]);
            }
        } else if (newDuration.contains("M")) {
            minutes = Integer.parseInt(newDuration.split("M")[0]);
        }
        if (newDuration.contains("S")) {
            // seconds follow the minutes or hours part, if any
            String secondsPart = newDuration.contains("M") ? newDuration.split("M")[1]
                    : newDuration.contains("H") ? newDuration.split("H")[1] : newDuration;
            seconds = Integer.parseInt(secondsPart.replace("S",""));
        }

        return hours * 3600 + minutes * 60 + seconds;
    }

    /**
     * Pads a value below 10 with a leading zero: 7 gives 07, 0 gives 00, and 42 stays 42.
     */
    private static String twoDigitString(long number) {
        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * viewHolder.position indexes activeCartoons, so that list must be the one the adapter shows.
     * The favorite flag is written to the database by title, then the icon and the in-memory video
     * follow. It creates a Handler, so it must run on a thread with a Looper.
     */
    public static void addRemoveFavorite(final VideoAdapter.ViewHolder viewHolder) {
        SQLUtils sqlUtils = new SQLUtils(getContext());
        String toastMsg;
        if (!Helpers.isFavoriteHandled) {
            Helpers.isFavoriteHandled = true;
            vibrate(100);
            if (activeCartoons.get(viewHolder.position).getIsFavorite() == 0) {
                sqlUtils.addRemoveFavorites(activeCartoons.get(viewHolder.position).getTitle(), 1);
                viewHolder.cartoonFavIcon.setVisibility(View.VISIBLE);
                activeCartoons.get(viewHolder.position).setIsFavorite(true);

                toastMsg = activeCartoons.get(viewHolder.position).getTitle() + " " + getResources().getString(R.string.AddedToFavorites);
                Helpers.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("AddedToFavorites").build());
            } else {
                sqlUtils.addRemoveFavorites(activeCartoons.get(viewHolder.position).getTitle(), 0);
                viewHolder.cartoonFavIcon.setVisibility(View.INVISIBLE);
                activeCartoons.get(viewHolder.position).setIsFavorite(false);
                toastMsg = activeCartoons.get(viewHolder.position).getTitle() + " " + getResources().getString(R.string.RemovedFromFavorites);
                Helpers.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("RemovedFromFavorites")
                        .build());
            }

            // not in favorites mode
            if (!isFavoritesMode) {
                // reset the adapter of favorites and orientation
                setFavoritesAdapters();
            } else {
                // In favorites mode the flag records the change, and the main list is reloaded so
                // its icons match, except in playlist mode, where page 0 shows playlists.
                isCartoonAddedToFavorites = true;
                // if favorite in main tab was removed then adjust the favorites tab
                if (!isPlaylistMode) {
                    setAllCartoonsAdapters();
                }
            }
            final Toast toast = Toast.makeText(Helpers.mContext, toastMsg, Toast.LENGTH_SHORT);
            toast.show();

            // Cancelling after 800 ms keeps the toast on screen for less than its normal short
            // duration.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 800);
        }
    }

    public static void vibrate(int vibrateTime) {
        Vibrator v = (Vibrator) Helpers.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(vibrateTime);
    }

    /* intializing the ArrayList for storing the pages, Inflating the Vector class for creating of
* list of pages of type view.
*/
    public static void setCartoonsAdapter() {
        // The assignment inside the argument keeps the loaded list in playlistCartoons, and
        // getCartoons(true) stores favCartoons as a side effect, which the mode check below uses.
        VideoAdapter m_AllCartoonsListAdapter;
        m_AllCartoonsListAdapter = new VideoAdapter(mContext,
                playlistCartoons = getCartoons(false));

        VideoAdapter m_FavCartoonsListAdapter;

        m_FavCartoonsListAdapter = new VideoAdapter(mContext,
                getCartoons(true));

        // set the adapters to the ListViews
        allCartoonsList.setAdapter(m_AllCartoonsListAdapter);
        favCartoonsList.setAdapter(m_FavCartoonsListAdapter);

        // Page order must match the tabs from setActionBar: index 0 for allCartoonsTab, 1 for
        // favCartoonsTab.
        pages = new Vector<View>();
        pages.add(allCartoonsList);
        pages.add(favCartoonsList);
        adapter = new MyPagerAdapter(mContext);
        viewPager.setAdapter(adapter);

        // isFavoritesMode picks both the list that row positions refer to and the page shown
        // first.
        if (isFavoritesMode) {
            activeCartoons = favCartoons;
            viewPager.setCurrentItem(1);
        } else {
            activeCartoons = playlistCartoons;
            viewPager.setCurrentItem(0);
        }
    }


    public static void setSearchAdapter() {
        Log.i("Analytics", "Setting screen name: SearchActivity");
        mTracker.setScreenName("SearchActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        VideoAdapter m_SearchCartoonsListAdapter;
        m_SearchCartoonsListAdapter = new VideoAdapter(mContext,
                playlistCartoons = getCartoons(false));
        searchCartoonsList.setAdapter(m_SearchCartoonsListAdapter);
        // Swaps page 0 for the search list, so pages must already hold two entries from an earlier
        // adapter method; setting a new pager adapter makes the pager rebuild with the swapped
        // page.
        pages.remove(0);
        pages.add(0,searchCartoonsList);
        adapter = new MyPagerAdapter(mContext);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    public static void setSearchListUI(){
// set gradient list view dividers
        int[] colors = {0, 0xFF0000CD, 0};
        searchCartoonsList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
        // Dividers here are two pixels high, against one in the lists built by
        // VideoDetailsListActivity.
        searchCartoonsList.setDividerHeight(2);
    }

    public static void setPlaylistAdapter() {
        // playlists adapter
        PlaylistAdapter m_PlaylistsListAdapter;

        m_PlaylistsListAdapter = new PlaylistAdapter(mContext,
                getPlaylists());

        VideoAdapter m_FavCartoonsListAdapter;

        m_FavCartoonsListAdapter = new VideoAdapter(mContext,
                getCartoons(true));

        // set the adapter to the ListViews
        playlistsList.setAdapter(m_PlaylistsListAdapter);
        favCartoonsList.setAdapter(m_FavCartoonsListAdapter);
        // In playlist mode row positions refer to allDBCartoons.
        activeCartoons = allDBCartoons;
        pages = new Vector<View>();
        pages.add(playlistsList);
        pages.add(favCartoonsList);
        adapter = new MyPagerAdapter(mContext);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);

        // The clicked row and its folder image are highlighted and kept for later reset.
        // selectedPlaylistId is stored before the activity starts because its onCreate loads the
        // list through getCartoons(false), which reads that id.
        playlistsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // for a new listView view change the color
                view.setBackgroundColor(getResources().getColor(
                        R.color.list_item_on_touch_color));
                // change icon too
                Helpers.lastSelectedViewFolderImage = (ImageView) view.findViewById(R.id.folder_dock);
                if (lastSelectedViewFolderImage != null) {
                    lastSelectedViewFolderImage.setBackgroundColor(getResources()
                            .getColor(R.color.list_item_on_touch_color));
                }
                Helpers.lastSelectedPlaylist = view;
                // set data first
                Helpers.selectedPlaylistId = playlists.get(position).getPlaylistId();

                Intent setListIntent = new Intent(Helpers.mContext, VideoDetailsListActivity.class);
                mContext.startActivity(setListIntent);

            }
        });
    }

    /**
     * The listener compares against the static tab fields at selection time, so it matches the
     * tabs from the latest call. Both fields are assigned before addTab, since adding the first
     * tab may already report it as selected.
     */
    public static void setActionBar(ActionBar bar, Boolean isPlaylistMode) {
        Helpers.isPlaylistMode = isPlaylistMode;
        Helpers.actionBar = bar;
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_layout);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            // We need to implement the TabListener callbacks onTabSelected,
            // onTabUnselected, and onTabReselected. Inside onTabSelected, we simply
            // set the current item to the position of the tab that was selected.
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                if (tab == allCartoonsTab)
                    viewPager.setCurrentItem(0);
                else
                    viewPager.setCurrentItem(1);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // NOOP
            }
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                // NOOP
            }
        };
        String firstTabName;
        // Playlist mode titles the first tab for playlists, otherwise for all cartoons.
        if (isPlaylistMode) {
            firstTabName = getResources().getString(R.string.AllPlaylistsMenuTitle);
        } else {
            firstTabName = getResources().getString(R.string.AllCartoonsMenuTitle);
        }
        allCartoonsTab = actionBar
                .newTab()
                .setText(firstTabName)
                .setTabListener(tabListener);

        favCartoonsTab = actionBar.newTab()
                .setText(getResources().getString(R.string.favorites_menu))
                .setTabListener(tabListener);

        actionBar.addTab(allCartoonsTab);
        actionBar.addTab(favCartoonsTab);
        allCartoonsTab.setIcon(R.drawable.checkbox_full_icon);
        favCartoonsTab.setIcon(R.drawable.star_on_icon);
    }

    /**
     * Reloads favorites from the database and replaces index 1 of pages, which must already hold
     * two entries.
     */
    public static void setFavoritesAdapters() {
        favCartoons = getCartoons(true);
        VideoAdapter favCartoonAdapter = new VideoAdapter(mContext,
                favCartoons);

        favCartoonsList.setAdapter(favCartoonAdapter);
        pages.remove(1);
        pages.add(1,favCartoonsList);
    }

    /**
     * Same for the main list at index 0, reloaded for selectedPlaylistId.
     */
    public static void setAllCartoonsAdapters() {
        playlistCartoons = getCartoons(false);
        VideoAdapter allCartoonsAdapter = new VideoAdapter(mContext,
                playlistCartoons);

        allCartoonsList.setAdapter(allCartoonsAdapter);
        pages.remove(0);
        pages.add(0,allCartoonsList);
    }


    /**
     * Reads the private fields mTabScrollView and then mTabSpinner of the action bar view by
     * reflection and returns the spinner if one is there. A missing field, a null value or any
     * exception ends in null. cartoonsListActivity and resources must be set.
     */
    public static Spinner getTabSpinner() {
        try {
            int action_bar_id = getResources().getIdentifier("action_bar", "id", "android");
            View action_bar = cartoonsListActivity.findViewById(action_bar_id);
            Field mTabScrollViewField = action_bar.getClass().getDeclaredField("mTabScrollView");
            mTabScrollViewField.setAccessible(true);
            Object mTabScrollView = mTabScrollViewField.get(action_bar);
            if (mTabScrollView == null)
                return null;

            Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
            mTabSpinnerField.setAccessible(true);
            Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
            if (mTabSpinner != null) {
                return (Spinner) mTabSpinner;
            }
        } catch (Exception e) {
            // Do nothing
        }

        return null;
    }

    public static String getVideosCountSuffixText(int videosCount) {
        String result;
        // Picks the word form from the count: last two digits of 10 to 20 use the "ov" form, a
        // last digit of 1 the singular, a last digit of 2 to 4 the "a" form, everything else "ov".
        // Example: 21 and 101 give the singular, 23 the "a" form, 15, 25 and 112 the "ov" form.
        // Negative counts fall to "ov".
        if ((videosCount % 100 >= 10) && (videosCount % 100 <= 20)){
            result = mContext.getResources().getString(R.string.videos_count_many_ov);
        } else if ((videosCount % 10) == 1) {
            result = mContext.getResources().getString(R.string.videos_count_one);
        } else if ((videosCount % 10) > 1 && ((videosCount % 10) < 5)){
            result = mContext.getResources().getString(R.string.videos_count_many_a);
        } else {
            result = mContext.getResources().getString(R.string.videos_count_many_ov);
        }
        return result;
    }

    /**
     * The first decode reads only the size. The factor doubles while both sides divided by twice
     * the factor still exceed the target. Example: 2000 high by 1000 wide with a 300 by 200
     * target: factor 1 gives 1000 and 500, both above, so 2; factor 2 gives 500 and 250, so 4;
     * factor 4 gives 250 against 300 and stops, decoding about 500 by 250. Height comes before
     * width in the parameters.
     */
    public static Bitmap loadSampledResource(int imageID, int targetHeight, int targetWidth){
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), imageID, options);

        int photoHeight = options.outHeight;
        int photoWidth = options.outWidth;

        int scaleFactor = 1;
        while( (photoHeight/(2*scaleFactor) > targetHeight  && photoWidth/(2*scaleFactor) > targetWidth ) ) {
            scaleFactor *=2;
        }

        //decode the image
        options.inSampleSize = scaleFactor;
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeResource(getResources(), imageID, options);

        return bitmap;
    }

    /**
     * Inclusive at both ends: 1 and 6 give nextInt(6) + 1, a value from 1 to 6. max must be at
     * least min, since nextInt rejects a bound of zero or less.
     */
    public static int getRandomNumber(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * True from API level 11 on.
     */
    public boolean isHonecombHigherVersion() {
        boolean isHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? true
                : false;
        return isHigher;
    }

    /**
     * Prevents instances; the class is used only through its static members.
     */
    private Helpers() {
    };

    /**
     * Set through setContext and setResources from VideoDetailsListActivity.onCreate, so they
     * refer to the list activity created most recently.
     */
    static Context mContext;
    static Resources resources;

    public static Context getContext() {
        return mContext;
    };

    public static Resources getResources() {
        return resources;
    };

    public static void setContext(Context con) {
        mContext = con;
    };

    public static void setResources(Resources res) {
        resources = res;
    };

    public static void setActiveCartoons(ArrayList<Video> activeCartoons) {
        Helpers.activeCartoons = activeCartoons;
    };


}
