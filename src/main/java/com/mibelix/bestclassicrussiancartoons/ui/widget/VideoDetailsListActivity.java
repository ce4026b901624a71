/*
 * Shows the cartoons of the selected playlist and the favorites in a two-page pager with tabs, and
 * starts RandomMovieActivity when the device is shaken. onCreate builds the screen only when
 * Helpers.isAppWasRestartedCorrectly is 1. It fills Helpers' shared context, list views and pager,
 * then lets Helpers.setCartoonsAdapter load the lists and Helpers.setActionBar build the tabs. An
 * accelerometer listener filters the acceleration magnitude and reacts to each rise past a
 * threshold; it is removed in onPause and registered again in onResume. The order-by menu item
 * flips Helpers.isOrderByName and reloads the lists.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.StreamUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Represents List activity
 * Activity handle the list view and contains actionbar, menu
 */
public class VideoDetailsListActivity extends SherlockActivity
{
    /**
     * Request code that onActivityResult checks to recognise the return from video playback.
     */
    private final int YOUTUBE = 10;

    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    private SensorManager mSensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any value other than 1 closes the activity at once, without building views or the sensor
        // listener; the flag lives in Helpers, so it must have been set before this screen starts.
        if (Helpers.isAppWasRestartedCorrectly == 1)
        {
            setContentView(R.layout.pages);

            // force the overflow menu button to be displayed
            try
            {
                // Clearing the private sHasPermanentMenuKey flag makes the framework behave as if
                // there were no hardware menu key, so the action bar shows its overflow button.
                // Any reflection failure is swallowed and the default stays.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null)
                {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            }
            catch (Exception ex)
            {
                // Ignore
            }
            // These assignments must come before setCartoonsAdapter, which reads mContext, both
            // list views and viewPager, and before setActionBar, whose tab listener moves
            // viewPager.
            Helpers.lastSwipedView = null;
            Helpers.setContext(this);
            Helpers.setResources(getResources());
            Helpers.cartoonsListActivity = this;
            Helpers.allCartoonsList = new ListView(this);
            Helpers.favCartoonsList = new ListView(this);
            Helpers.viewPager = (ViewPager) findViewById(R.id.viewpager);
            Helpers.setCartoonsAdapter();
            // false titles the first tab for all cartoons rather than playlists and clears
            // Helpers.isPlaylistMode.
            Helpers.setActionBar(getSupportActionBar(), false);
            // set gradient list view dividers
            int[] colors = {0, 0xFF0000CD, 0};
            Helpers.allCartoonsList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
            Helpers.allCartoonsList.setDividerHeight(1);

            Helpers.favCartoonsList.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors));
            Helpers.favCartoonsList.setDividerHeight(1);
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            mAccel = 0.00f;
            // Both readings start at Earth gravity, about the magnitude of a device at rest, so
            // the first delta is near zero; starting them at 0 would give a first delta near 9.8
            // and the filter would report a shake at once.
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
        }
        else
        {
            finish();
        }
    }

    private final SensorEventListener mSensorListener = new SensorEventListener()
    {
        public void onSensorChanged(SensorEvent se)
        {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            // Magnitude of the acceleration vector, so the value does not depend on how the device
            // is held.
            mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = mAccelCurrent - mAccelLast;
            // The filter keeps 90% of the previous value and adds the change in magnitude, so a
            // steady tilt fades out while quick swings add up. Example: a value of 0 followed by a
            // delta of 8 gives 8, which passes the threshold. Only the rise above 7 counts, so
            // the samples of one shake that stay above it open one screen.
            boolean wasShaking = mAccel > 7;
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            if (mAccel > 7 && !wasShaking)
            {

                // With an empty active list the random screen is not opened and a short toast is
                // shown instead.
                if (Helpers.activeCartoons.size() > 0)
                {
                    Intent setListIntent = new Intent(VideoDetailsListActivity.this, RandomMovieActivity.class);
                    startActivityForResult(setListIntent, 100);
                } else
                {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.FavoritesListIsEmptyMsg), Toast.LENGTH_SHORT).show();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };


    /**
     * The first item of the inflated menu is taken as the order-by item; its title and icon show
     * the sort mode currently in effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.video_list_activity_menu,menu);
        // set orderBy menu item title and icon
        MenuItem menuItem = menu.getItem(0);
        if (Helpers.isOrderByName)
        {
            menuItem.setTitle(getResources().getString(
                    R.string.orderByNameMenuItem));
            menuItem.setIcon(R.drawable.sort_arrow_abc);
        }
        else
        {
            menuItem.setTitle(getResources().getString(
                    R.string.orderByDurationMenuItem));
            menuItem.setIcon(R.drawable.sort_arrow_numbers);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_orderBy)
        {
            // Flips the sort mode, shows the new mode on the item right away and logs the choice
            // to Analytics.
            if (Helpers.isOrderByName)
            {
                Helpers.isOrderByName = false;
                item.setTitle(getResources().getString(
                        R.string.orderByDurationMenuItem));
                item.setIcon(R.drawable.sort_arrow_numbers);
                Helpers.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("OrderByLenght").build());
            }
            else
            {
                Helpers.isOrderByName = true;
                item.setTitle(getResources().getString(
                        R.string.orderByNameMenuItem));
                item.setIcon(R.drawable.sort_arrow_abc);
                Helpers.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action").setAction("OrderByName")
                        .build());
            }
            // Reloads both lists and rebuilds the pager, which setCartoonsAdapter moves to page 0
            // or 1 by isFavoritesMode; selecting the tab for lastPageSelected then brings the user
            // back to the page they were on.
            Helpers.setCartoonsAdapter();
            if (Helpers.lastPageSelected == 0)
                Helpers.actionBar.selectTab(Helpers.allCartoonsTab);
            else
                Helpers.actionBar.selectTab(Helpers.favCartoonsTab);
        }
        return super.onOptionsItemSelected(item);
    }

    private int getRandomNumber(int min, int max)
    {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }

    /**
     * Only the playback return is handled: the highlighted row gets the default color again and
     * play mode ends.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // YouTube activity callback
        if (requestCode == YOUTUBE)
        {
            // change video list view item color
            if (StreamUtils.lastSelectedView != null)
                StreamUtils.lastSelectedView.setBackgroundColor(getResources()
                        .getColor(R.color.list_item_default_color));
            Helpers.isInPlayMode = false;
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports this screen to Analytics on each return to the foreground, then restarts shake
        // detection.
        Log.i("Analytics", "Setting screen name: VideosActivity");
        Helpers.mTracker.setScreenName("VideosActivity");
        Helpers.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause()
    {
        // Stops sensor delivery before the activity leaves the foreground, so shakes are ignored
        // while another screen is in front.
        mSensorManager.unregisterListener(mSensorListener);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // With favorites mode cleared, the next setCartoonsAdapter call makes the main list active
        // and opens page 0.
        Helpers.isFavoritesMode = false;
        super.onBackPressed();
    }
}
