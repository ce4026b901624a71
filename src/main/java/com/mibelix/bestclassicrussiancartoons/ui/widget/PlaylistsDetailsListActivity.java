/*
 * Shows the playlist screen and keeps the shared lists, pager, search view and flags in Helpers
 * pointed at this activity. onCreate exits at once unless Helpers reports a correct restart.
 * Otherwise it builds the lists through SetListSettings, sets up the action bar and starts
 * listening to the accelerometer. onResume rebuilds the lists, restyles their dividers and
 * registers the shake listener again, and onPause removes it. A shake opens RandomMovieActivity, a
 * submitted search opens VideoDetailsListActivity, and a result with the YOUTUBE code clears
 * highlighted rows.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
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
import com.actionbarsherlock.widget.SearchView;
import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.StreamUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.lang.reflect.Field;

public class PlaylistsDetailsListActivity extends SherlockActivity {

	/**
	 * Request code checked in onActivityResult; results with any other code are ignored, including
	 * the 100 used when a shake starts RandomMovieActivity.
	 */
	private final int YOUTUBE = 10;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // Last acceleration including gravity
	private SensorManager mSensorManager;
		
	/**
	 * Runs on every accelerometer sample from registration in onCreate or onResume until removal
	 * in onPause.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
	      @Override
	      public void onSensorChanged(SensorEvent se) {
	        float x = se.values[0];
	        float y = se.values[1];
	        float z = se.values[2];
	        mAccelLast = mAccelCurrent;
	        // Length of the acceleration vector; a phone at rest stays near gravity, about 9.8,
	        // whatever its tilt.
	        mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
	        float delta = mAccelCurrent - mAccelLast;
	        // Each sample keeps 90% of the previous value and adds the change in magnitude, so
	        // steady gravity fades out. Example: from rest, one jump of 8 m/s² makes mAccel 8,
	        // which is above 7 and counts as a shake. With no further change it falls to 7.2, then
	        // 6.48. Only the rise above 7 counts, so the 7.2 is still the same shake.
	        boolean wasShaking = mAccel > 7;
	        mAccel = mAccel * 0.9f + delta; // perform low-cut filter
	        if (mAccel > 7 && !wasShaking) {
	        	// RandomMovieActivity picks a position from this list, so it is started only when
	        	// the list has at least one entry.
	        	if (Helpers.activeCartoons.size() > 0) {
	        		Intent setListIntent = new Intent(PlaylistsDetailsListActivity.this, RandomMovieActivity.class);
	        		startActivityForResult(setListIntent, 100);
	        	}
	        	else {
	        		Toast.makeText(getApplicationContext(), 
	        			getResources().getString(R.string.FavoritesListIsEmptyMsg), 
	        				Toast.LENGTH_SHORT).show();
	        	}
	        }
	      }
	      @Override
	      public void onAccuracyChanged(Sensor sensor, int accuracy) {
	      }
	    };
	    
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // Any value other than 1 closes the screen before the layout, the lists or the sensor are
	  // set up.
	  if (Helpers.isAppWasRestartedCorrectly != 1){
		  finish();
	  }
	  else {
		  setContentView(R.layout.pages);
	  
		  // Sets the private sHasPermanentMenuKey flag of ViewConfiguration to false through
		  // reflection, so the action bar acts as if there is no hardware menu key and shows its
		  // overflow menu. If the field does not exist, getDeclaredField throws and the catch
		  // keeps the default.
		  try {
			    ViewConfiguration config = ViewConfiguration.get(this);
			    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			    if(menuKeyField != null) {
			        menuKeyField.setAccessible(true);
			        menuKeyField.setBoolean(config, false);
			    }
			}
			catch (Exception ex) {
			    // no menu press
			}
		  
		  Helpers.lastSwipedView = null;
		  SetListSettings();
		  
		  
		  // Add menu item to action bar.
	      Helpers.setActionBar(getSupportActionBar(), true);
	      Helpers.searchView = new SearchView (getSupportActionBar().getThemedContext());
	      Helpers.searchResultText = "!@#$%^&*";
	      
	      mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		  mSensorManager.registerListener(mSensorListener,
				  mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				  SensorManager.SENSOR_DELAY_NORMAL);
	
		  // Current and last start at gravity, so a phone lying still gives a delta near 0 on its
		  // first sample. Starting from zero would instead give a jump of about 9.8, which reads
		  // as a shake.
		  mAccel = 0.00f;
		  mAccelCurrent = SensorManager.GRAVITY_EARTH;
		  mAccelLast = SensorManager.GRAVITY_EARTH;
	  }
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Analytics", "Setting screen name: PlaylistsActivity");
		Helpers.mTracker.setScreenName("PlaylistsActivity");
		Helpers.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		getSupportActionBar().removeAllTabs();
		Helpers.setActionBar(getSupportActionBar(), true);
		
		Helpers.isPlaylistMode = true;
		mSensorManager.registerListener(mSensorListener,
	        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	        SensorManager.SENSOR_DELAY_NORMAL);
		
		
		if (Helpers.lastSelectedPlaylist != null)
			Helpers.lastSelectedPlaylist.setBackgroundColor(getResources().getColor(R.color.list_item_default_color));
		
		// New ListViews are created on every resume, so the divider styling must follow, because
		// it applies only to the new views.
		SetListSettings();
		SetListUISettings();
		
		Helpers.setSearchListUI();
	}
	
	/**
	 * Points Helpers at this activity and its resources, then replaces the three shared lists and
	 * the pager before setPlaylistAdapter fills them. findViewById needs the layout set in
	 * onCreate.
	 */
	private void SetListSettings() {
		Helpers.setContext(this);
		Helpers.setResources(getResources());
		
		Helpers.playlistsList = new ListView(this);
		Helpers.favCartoonsList = new ListView(this);
		Helpers.searchCartoonsList = new ListView(this);
		  
		Helpers.viewPager = (ViewPager) findViewById(R.id.viewpager);
		  
		Helpers.cartoonsListActivity = this;
		Helpers.setPlaylistAdapter();
	}
	
	/**
	 * Each divider is a horizontal gradient, transparent at both ends and opaque in the middle.
	 * The playlists divider is 2 pixels high and the favorites divider is 1.
	 */
	private void SetListUISettings() {
		
		// Setting list separator of the playlists list.
		int[] colors = {0, 0xFF0000CD, 0};
		Helpers.playlistsList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
		Helpers.playlistsList.setDividerHeight(2);
		
		// Setting list separator of the favorites list.
		Helpers.favCartoonsList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, colors));
		Helpers.favCartoonsList.setDividerHeight(1);
	    
	}
	

	// Create the menu based on the XML definition
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		getSupportMenuInflater().inflate(R.menu.playlists_list_activity_menu, menu);
	
		// Initializing Search item.
		Helpers.searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		Helpers.searchView.setQueryHint(getResources().getString(R.string.menu_search_text));
   
		// On submit, the query is stored in Helpers.searchResultText before
		// VideoDetailsListActivity is started through the shared context. Returning false also
		// lets the SearchView run its own default handling.
		Helpers.searchView.setOnQueryTextListener (new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				Helpers.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Action")
					.setAction("QueryTextSubmit")
					.build());
				//Code for getting the search query in query variable
				Helpers.searchResultText = query;
				Intent setListIntent = new Intent (Helpers.getContext (), VideoDetailsListActivity.class);
   	 	        Helpers.getContext ().startActivity (setListIntent);
   	 	        return false;
   	 	   }

	    @Override
	    public boolean onQueryTextChange(String newText) {
	        //This is called when the query is changed in searchactionview
	        return false;
	    }

	});
	

	MenuItem menuItem = menu.findItem(R.id.menu_search);
   
		// Collapsing the search field calls onResume directly, which rebuilds the playlist lists
		// and the action bar. Returning true lets both expand and collapse proceed.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem  item) {
					PlaylistsDetailsListActivity.this.onResume();
					return true;
				}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
			});
		return true;
    }

@Override
public boolean onOptionsItemSelected (MenuItem item) {
	if (item.getItemId() == R.id.menu_exit) {
    Log.i("onOptionsItem", "'Exit' menu item has been selected.");
    finish();
	}
	else if (item.getItemId() == R.id.menu_search) {
		// Clearing the selected playlist and setting the search adapter switch the shared lists to
		// search results, and SetListUISettings then restyles the dividers.
		Helpers.selectedPlaylistId = null;
		Helpers.setSearchAdapter();
		SetListUISettings();
		Log.i("onOptionsItem", "'Search' menu item has been selected.");
	}
	return super.onOptionsItemSelected(item);
}


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Code 10 resets the last selected row and folder image to the default color and leaves play
	// mode.
	if (requestCode==YOUTUBE) {
		if (StreamUtils.lastSelectedView != null)
			StreamUtils.lastSelectedView.setBackgroundColor(getResources().getColor(R.color.list_item_default_color));
        if (Helpers.lastSelectedViewFolderImage != null)
        	Helpers.lastSelectedViewFolderImage.setBackgroundColor(getResources().getColor(R.color.list_item_default_color));
        Helpers.isInPlayMode = false;
	}
}

@Override
protected void onPause() {
	  // Shake detection stops while the screen is not in front.
	  mSensorManager.unregisterListener(mSensorListener);
	super.onPause();
}
	
	
@Override
protected void onStop() {
	super.onStop();
}
	
@Override
protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
}
	
}
