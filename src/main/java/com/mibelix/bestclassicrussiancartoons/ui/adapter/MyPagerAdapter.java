/*
 * Serves prebuilt page views from Helpers.pages to Helpers.viewPager. On construction it registers
 * a page-change listener that keeps the action bar tabs, the tab spinner and the global flags in
 * Helpers in step with the visible page. Page 0 shows the playlist cartoons and page 1 the
 * favorites. Helpers.viewPager, actionBar and both tabs must already be set before the constructor
 * runs.
 */
package com.mibelix.bestclassicrussiancartoons.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import java.util.Vector;

public class MyPagerAdapter extends PagerAdapter{

    /**
     * This is the same Vector object as Helpers.pages, so views added there later change getCount.
     */
    private Vector<View> pages;

    public MyPagerAdapter(Context context){
        pages = Helpers.pages;

        Helpers.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This field is shared by the two callbacks: onPageSelected records the page, and the
            // idle scroll state later applies the mode flags for it. It starts at 0 before any
            // selection.
            int currentPage;

            public void onPageSelected(int position) {
                currentPage = position;
                if (currentPage == 0) {
                    Helpers.actionBar.selectTab(Helpers.allCartoonsTab);
                    // Selecting page 0 points activeCartoons at the playlist list, and page 1
                    // points it at favorites. Any other position updates only the spinner.
                    Helpers.activeCartoons = Helpers.playlistCartoons;
                }
                else if (currentPage == 1) {
                    Helpers.activeCartoons = Helpers.favCartoons;
                    Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
                    Helpers.favCartoonsTab.select();
                }
                Spinner spinner = Helpers.getTabSpinner();
                if (spinner != null)
                    spinner.setSelection(position);
                else
                    Log.i("Spinner", "Spinner is null");
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                Log.i("PageListener", "Change Listener Instatiated");
                // The mode flags change only once scrolling has settled, not while the pages are
                // still moving.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (currentPage == 0) {
                        Helpers.lastPageSelected = 0;
                        Helpers.isFavoritesMode = false;
                        // The favorites adapters are rebuilt only if a cartoon was added since the
                        // last rebuild. The flag is then cleared, so the rebuild happens once per
                        // addition.
                        if(Helpers.isCartoonAddedToFavorites){
                            Helpers.setFavoritesAdapters();
                            Helpers.isCartoonAddedToFavorites = false;
                        }
                        Log.i("PageListener", "CurrentPage = 0");
                    }
                    else if (currentPage == 1) {
                        Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
                        Helpers.lastPageSelected = 1;
                        Helpers.isFavoritesMode = true;
                        Log.i("PageListener", "CurrentPage = 1");
                    }
                }
            }
        });
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Nothing is inflated here: each position maps to an existing view, so the position must
        // be below pages.size().
        View page = pages.get(position);
        container.addView(page);
        return page;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so a view matches only its own
        // object.
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
