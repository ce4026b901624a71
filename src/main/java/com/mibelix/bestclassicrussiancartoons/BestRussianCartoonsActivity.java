/*
 * Runs the welcome screen: it checks a YouTube channel for playlists and videos, saves what it
 * gets into the local database, then opens the playlists screen. onCreate resets shared Helpers
 * state, prepares the database and starts both the card-flip scheduler and
 * GetYouTubeUserVideosTask. The task's reply goes to responseHandler. From there the chain is
 * playlist thumbnails, saving playlists, video thumbnails and saving videos, and each step starts
 * the next from its Handler. Every path that does not finish the activity ends in
 * waitBeforeIntent, which stops the flips and posts myRunnable to load data and open
 * PlaylistsDetailsListActivity. Helpers.welcomeActivityMode records the current stage so that
 * onResume can show the matching dialog again.
 */
package com.mibelix.bestclassicrussiancartoons;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.mibelix.bestclassicrussiancartoons.domain.Library;
import com.mibelix.bestclassicrussiancartoons.services.GetPlaylistsThumbnailsTask;
import com.mibelix.bestclassicrussiancartoons.services.GetVideosThumbnailsTask;
import com.mibelix.bestclassicrussiancartoons.services.GetYouTubeUserVideosTask;
import com.mibelix.bestclassicrussiancartoons.ui.widget.CardBackFragment;
import com.mibelix.bestclassicrussiancartoons.ui.widget.CardFrontFragment;
import com.mibelix.bestclassicrussiancartoons.ui.widget.PlaylistsDetailsListActivity;
import com.mibelix.bestclassicrussiancartoons.utils.AnalyticsApplication;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.SQLUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BestRussianCartoonsActivity extends Activity 
{
	/**
	 * Holds only the most recently shown dialog, and dismissProgressDlg acts on this reference
	 * alone.
	 */
	private ProgressDialog m_ProgressDialog = null;
    /**
     * Set by populateListWithVideos; the thumbnail and database steps read it, and they only start
     * on branches where it is non-null.
     */
    Library lib;
    SQLUtils sqlUtils;
    Resources res;
    protected Handler taskHandler;
    Button startButton;
    /**
     * True when the database was empty right after creation; populateListWithVideos then treats a
     * missing library as fatal instead of falling back to stored data.
     */
    boolean isFirstUsing = false;
    /**
     * Which card face is showing; flipCard flips it on every call.
     */
    public boolean  mShowingBack = false;
	/**
	 * Drives the welcome card flips; waitBeforeIntent and onPause shut it down, and flips do not
	 * resume in this instance after that.
	 */
	final ScheduledExecutorService flipTaskExec = 
							Executors.newSingleThreadScheduledExecutor();

	/**
	 * Loads playlists and cartoons from the database on first start and
	 * opens the playlists screen.
	 */
	Runnable myRunnable = new Runnable() {
		   public void run() {
			   // Data is loaded only on the first pass after onCreate; when the playlists screen
			   // returns, this goes straight to opening it again.
			   if (Helpers.isFirstAppStart) {
				   Helpers.searchResultText = "";
				   try {
						Helpers.playlists = sqlUtils.getPlaylists();
					} catch (Exception e) {
						Log.i("Database", "Unable to get playlists first time.");
						try {
							sqlUtils.deleteDB();
							 sqlUtils.replaceDataBase();
							 Helpers.playlists = sqlUtils.getPlaylists();
						} catch (IOException e1) {
							e1.printStackTrace();
							Log.i("Database", "Unable to get playlists second time.");
							finish();
							return;
						}
					}
				   // Both Helpers fields end up referring to the same list object, so the current
				   // playlist starts out as all cartoons.
				   Helpers.allDBCartoons=sqlUtils.getCartoons(false, null);
				   Helpers.playlistCartoons=Helpers.allDBCartoons;
			       Helpers.isFirstAppStart = false;
			    }
			   dismissProgressDlg();
			   Intent intent = new Intent(BestRussianCartoonsActivity.this, PlaylistsDetailsListActivity.class);
			   // Request code 100; whatever comes back, onActivityResult schedules this runnable
			   // again after one second.
			   BestRussianCartoonsActivity.this.startActivityForResult(intent, 100);
		   }
    };
	
	Runnable flipWelcomeSign = new Runnable()
	{
	    public void run() 
	    {
	    	// Fragment transactions belong on the main thread. A flip that arrives there after
	    	// the flips were shut down, on pause or before the next screen, is dropped.
	    	runOnUiThread(new Runnable()
	    	{
	    	    public void run()
	    	    {
	    	    	if (!flipTaskExec.isShutdown())
	    	    		flipCard();
	    	    }
	    	});
	    }
	    
	 };
	    
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState);

		 // Window features must be requested before setContentView, or Android throws.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.activity_welcome);
		 // On recreation the fragment manager restores the card fragments itself, so the front
		 // card is only added on a fresh start.
		 if (savedInstanceState == null)
		 {
			 getFragmentManager()
				 .beginTransaction()
				 .add(R.id.frameLayout, new CardFrontFragment())
				 .commit();
		 }	      
		 
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 

	     // Obtain the shared Tracker instance.
	     AnalyticsApplication application = (AnalyticsApplication) getApplication();
		 Helpers.mTracker = application.getDefaultTracker();
		 // These are class-level Helpers fields that outlive any one activity instance, so each
		 // onCreate sets them back to a known start state.
		 Helpers.isAppWasRestartedCorrectly = 1;
		 Helpers.isFavoritesMode = false;
	     Helpers.isInPlayMode = false;
	     Helpers.isCartoonAddedToFavorites = false;
	     Helpers.lastSwipedView = null;
	     Helpers.lastPageSelected = 0;
	     Helpers.isOrderByName =  true;
	     Helpers.isFirstAppStart = true;
	     Helpers.welcomeActivityMode = 0;  
	     res = this.getResources();
		 Helpers.setResources(res);
		 Helpers.setContext(this);
		 
		 dismissProgressDlg(); 
		 // Instantiate database and get copy of db from "assets", if needed.
		 sqlUtils = new SQLUtils(this);
		 // If creating the database fails, it is deleted and the activity finishes; if deleting
		 // fails as well, start-up carries on to the network fetch.
		 try {
			 sqlUtils.createDataBase();
			 isFirstUsing = sqlUtils.isDatabaseEmpty();
		 } catch (IOException e) {
				Log.i("Database", "Unable to create database");
				try {
					sqlUtils.deleteDB();
					finish();
					return;
				} catch (IOException e1) {
					Log.i("Database", "Unable to delete database");
				}
		 }
		 // Created on the main thread; myRunnable is always posted and removed through this one
		 // handler.
		 taskHandler = new Handler();
		 performInitialAppRoutines();
	 }
	 
	 private void performInitialAppRoutines() 
	 {
		 getUserYouTubeFeed();
	 }

		/**
		 * Used only when nothing came back and the local database has no content: it shows a
		 * message for 4000 ms, cancels any pending myRunnable and finishes.
		 */
		private void networkConnectionRequest() 
		{
			m_ProgressDialog = ProgressDialog.show(BestRussianCartoonsActivity.this, 
					res.getString(R.string.ConnectionToInternetMsgTitle), res.getString(R.string.ConnectionToInternetMsg), true); 
			Handler networkDelayHandler = new Handler();
			networkDelayHandler.postDelayed(new Runnable() 
			{
			   public void run() 
			   {
				   dismissProgressDlg();
				   BestRussianCartoonsActivity.this.taskHandler.removeCallbacks(myRunnable);
				   finish();
			   }
			}, 4000);
		}
	 
		/**
		 * Sets mode 0 so onResume shows no dialog, and stops the flips before the next screen. All
		 * shown callers pass 1000 ms.
		 */
		private void waitBeforeIntent(int timePeriodMillis)
		{
			dismissProgressDlg();
	    	Helpers.welcomeActivityMode = 0;  // Dismiss properly
	    	flipTaskExec.shutdown();
		    taskHandler.postDelayed(myRunnable, timePeriodMillis);
		}
		
		/**
		 * Built during field initialisation on the main thread, so populateListWithVideos runs
		 * there even though the task runs on its own thread.
		 */
		Handler responseHandler = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	populateListWithVideos(msg);
		    }
		};
		 
		public void getUserYouTubeFeed()
		{	
		    // An initial delay of 0 and a period of 1000 ms flip the card at once and then every
		    // second; each flip alternates front and back.
		    flipTaskExec.scheduleAtFixedRate(flipWelcomeSign, 0, 1000, TimeUnit.MILLISECONDS);
			Helpers.mTracker.setScreenName("WelcomeScreen");
			Helpers.mTracker.send(new HitBuilders.ScreenViewBuilder().build());			
			Helpers.welcomeActivityMode = 1;  // In progress.
		    m_ProgressDialog = ProgressDialog.show(BestRussianCartoonsActivity.this, 
		    		res.getString(R.string.PleaseWaitMsg), res.getString(R.string.ChecksForUpdateMsg), true); 
		    // The task replies through responseHandler with a Bundle holding a Library under the
		    // key GetYouTubeUserVideosTask.LIBRARY.
		    new GetYouTubeUserVideosTask(responseHandler,"sample_channel", getApplicationContext()).start();
		}

		/**
		 * If the database is non-empty and lib is null, neither of the first two branches matches.
		 * waitBeforeIntent(1000) then runs, so the app continues offline with stored data.
		 */
		private void populateListWithVideos(Message msg)
		{
			lib = (Library)msg.getData().get(GetYouTubeUserVideosTask.LIBRARY);
			if (lib == null && isFirstUsing)
				{ 
					networkConnectionRequest();
				}
			    else if (lib != null && lib.getAllVideos().size() > 0
			    || (lib != null && lib.getPlaylists().size() > 0))
			    { 
		    		dismissProgressDlg(); // Delete 'get videos feed from youtube' dialog.
		    		Helpers.welcomeActivityMode = 2;  // Downloading videos.
		    		m_ProgressDialog = ProgressDialog.show(BestRussianCartoonsActivity.this, 
		    				res.getString(R.string.PleaseWaitMsg), res.getString(R.string.UpdatingTheDbMsg), true); 
		    		downloadPlaylistThumbnails();
			     }
			     else
			     {  // There were no new videos on YouTube so intent should be started.
					waitBeforeIntent(1000);
			     }
		}

		/**
		 * Playlists are saved before the video thumbnail task starts, so the two downloads run one
		 * after the other.
		 */
		Handler responseHandlerPl = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	updatePlaylistsDatabase();
				downloadVideosThumbnails();
		    }
		};

		private void downloadPlaylistThumbnails() 
		{
			new GetPlaylistsThumbnailsTask(responseHandlerPl, lib.getPlaylists()).start();
		}
		    
		private void updatePlaylistsDatabase()
		{
			// An empty playlist list writes nothing, but the video step still follows.
			if(lib.getPlaylists().size() > 0)
			{ 
				sqlUtils.addPlaylistsData(lib.getPlaylists()); 
				Log.i("Database", "The playlists database has been updated.");
			}
		}

		/**
		 * Last link of the update chain; updateVideosDatabase ends it by scheduling the playlists
		 * screen.
		 */
		Handler responseHandlerVd = new Handler()
		{
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	updateVideosDatabase();
		    }
		};
		    
		private void downloadVideosThumbnails() 
		{
			new GetVideosThumbnailsTask(responseHandlerVd, lib.getAllVideos()).start();
		}

		private void updateVideosDatabase()
		{ 
			// Only a non-empty video list is written; either way the playlists screen opens.
			if(lib.getAllVideos().size() >0)
			{ 
				sqlUtils.addCartoonsData(lib.getAllVideos()); 
				Log.i("Database", "The cartoons database has been updated.");
			}
			waitBeforeIntent(1000);
		}
		
	/**
	 * The back face is a replace added to the back stack. Popping it brings the front card back
	 * and plays the second pair of animations, the left-flip ones.
	 */
	private void flipCard()
	{
	    if (mShowingBack) 
	    {
		      mShowingBack = false;
		      getFragmentManager().popBackStack();
		      return;
		}
	   // Flip to the back.
	    mShowingBack = true;
	    getFragmentManager()
	        .beginTransaction()
	        .setCustomAnimations(R.animator.welcome_flip_right_enter, 
	        		R.animator.welcome_flip_right_exit, 
	        		R.animator.welcome_flip_left_enter, 
	        		R.animator.welcome_flip_left_exit)
	        .replace(R.id.frameLayout, new CardBackFragment())
	        .addToBackStack(null)
	        .commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.activity_welcome, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Removing the pending myRunnable keeps the playlists screen from opening after the
		// activity has finished; every item still goes on to the default handling.
		if (item.getItemId() == R.id.menu_exit) 
		{
			Log.i("onOptionsItem", "'Exit' menu item has been selected.");
			taskHandler.removeCallbacks(myRunnable);
			finish();
		}
	return super.onOptionsItemSelected(item);
    }
	
	@Override 
	public void onStart()
	{
		super.onStart();
    	Log.i("onStart", "MainActivity.");
    }
	
	@Override 
	public void onStop()
	{
		super.onStop();
	    Log.i("onStop", "MainActivity.");
	    responseHandler = null;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Runs for any result code from the playlists screen, and reopens it after one second. A
    	// back press here within that second cancels the reopen through onBackPressed.
    	dismissProgressDlg();
    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.ClickBackAgainMsg), Toast.LENGTH_SHORT).show();
    	Helpers.isFavoritesMode = false;
    	waitBeforeIntent(1000);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Does nothing when no dialog was shown yet or it is already closed, so it can be called on
	 * any path.
	 */
	private void dismissProgressDlg() 
	{
		if (m_ProgressDialog != null) 
		{
			if(m_ProgressDialog.isShowing())
			{ m_ProgressDialog.dismiss(); }
		}
	}

	@Override
	public void onBackPressed()
	{
		// Cancels a scheduled reopen of the playlists screen so it cannot start after leaving.
		taskHandler.removeCallbacks(myRunnable);
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	    dismissProgressDlg();
	    // Flips stop for good on pause; shutting down an executor that is already shut down has no
	    // further effect.
	    if(!flipTaskExec.isTerminated())
	    	flipTaskExec.shutdown();
	 }

	@Override
	protected void onResume()
	{
	    super.onResume();
	    dismissProgressDlg();
		// onPause dismissed the dialog, so it is shown again for the stage the update has reached.
		switch (Helpers.welcomeActivityMode) {

		case 0:  // Do nothing.
			break;
		case 1:  // YouTube playlists are in progress.
				 m_ProgressDialog = ProgressDialog.show(BestRussianCartoonsActivity.this, 
				    		res.getString(R.string.PleaseWaitMsg), res.getString(R.string.ChecksForUpdateMsg), true);
			break;
		case 2:  // DB's are in the process.
		    	 m_ProgressDialog = ProgressDialog.show(BestRussianCartoonsActivity.this, 
		    	    	res.getString(R.string.PleaseWaitMsg), res.getString(R.string.UpdatingTheDbMsg), true);
		case 3:
			break;
		}
	 }
}
