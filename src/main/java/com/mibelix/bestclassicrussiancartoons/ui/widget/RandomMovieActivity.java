/*
 * Picks a random cartoon from Helpers.activeCartoons, shows its thumbnail spinning and its title
 * in a toast, then counts down with tick sounds and number images. At the end it plays that
 * cartoon through StreamUtils. onCreate prepares the views, toast, sound pool and first pick
 * before starting the timer, because the ticks and the pick use all of them. A shake cancels the
 * timer, picks again and restarts the count from 7. The end of the countdown, going back, a
 * configuration change or onStop runs cancelViewRes, which hides the views, stops the timer and
 * releases the sound pool; any returned result closes the screen.
 */
package com.mibelix.bestclassicrussiancartoons.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.StreamUtils;

import java.util.HashMap;

public class RandomMovieActivity extends Activity {

	private Animation rotateAnimation;
	private ImageView mImageToRotate;
	private ImageView mImageCountDown;
	private int randomMoviePosition;
	private Toast cartoonTitleToast;
	/**
	 * Countdown length and tick spacing in milliseconds, used at the start and on every shake
	 * restart.
	 */
	private long max = 9500;
	private long interval = 1500;
	/**
	 * Request code compared in onActivityResult; both branches close the screen, and this one also
	 * clears isInPlayMode first.
	 */
	private final int YOUTUBE = 10;
	private CountDownTimer timer;
	/**
	 * The timer lowers this counter before each tick. It starts at 7, so the first tick makes it
	 * 6, which keeps the num5 image that onCreate already shows.
	 */
	private int mCountDownNum;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // Last acceleration including gravity
    SoundPool mSoundPool;
    private SensorManager mSensorManager;
    /**
     * Maps key 1 to the final tick sound and key 2 to the regular tick, holding the sample ids
     * that SoundPool.load returned.
     */
    HashMap<Integer, Integer> mHashMap = null;
	
    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent se) {
          float x = se.values[0];
          float y = se.values[1];
          float z = se.values[2];
          mAccelLast = mAccelCurrent;
          mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
          float delta = mAccelCurrent - mAccelLast;
          // Only the rise above 7 counts, so one shake picks once.
          boolean wasShaking = mAccel > 7;
          mAccel = mAccel * 0.9f + delta; // perform low-cut filter
          if (mAccel > 7 && !wasShaking) {
        	  // The old timer is cancelled before a new one is stored; otherwise both timers would
        	  // tick and both would end by playing a cartoon.
        	  onTimerCancel();
        	  mCountDownNum = 7;
        	  // The new position replaces the one onFinish will play, and the count is reset first
        	  // because the new timer's ticks read this shared field.
        	  randomMoviePosition = setRandomCartoon(Helpers.activeCartoons.size());
        	  startCountDownTimer(max, interval);
          }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
      };
      
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.random_movie);
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        
        mCountDownNum = 7;
        
	    // Image view that shows the rotating cartoon thumbnail.
	    mImageToRotate = (ImageView) findViewById(R.id.imageToRotate);
	    mImageToRotate.setVisibility(ImageView.VISIBLE);
	    
	    // First countDownNum.
	    mImageCountDown = (ImageView) findViewById(R.id.imageCountDown);
	    mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num5, 120, 120));
	    
	    // The toast must exist before setRandomCartoon, because displayText cancels the current
	    // toast first. mImageToRotate must also be found before the pick, since the pick shows its
	    // thumbnail.
	    cartoonTitleToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	    	    
	    randomMoviePosition = setRandomCartoon(Helpers.activeCartoons.size());
	    
	    // rotate the image with below methods.
	    rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);

	    // now starting the animation on the image view.
	    mImageToRotate.startAnimation(rotateAnimation);

	    // SoundPool.Builder and AudioAttributes need Lollipop or later; older versions use the
	    // constructor that takes a stream type. Both allow two streams at once.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	        createSoundPoolNew();
	    } else {
	        createSoundPooolOld();
	    }

	    mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
	        @Override
	        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
	        }
	    });

        mHashMap = new HashMap<Integer, Integer>();
        // The ids are stored before the timer starts because every tick looks them up. Loading
        // runs asynchronously, and the load listener does nothing.
        mHashMap.put(1, mSoundPool.load(this, R.raw.tick_sound, 1));
        mHashMap.put(2, mSoundPool.load(this, R.raw.tick_sound2, 1));
        
	    startCountDownTimer(max, interval);
	    
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createSoundPoolNew(){
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(2)
                .build();
    }

    private void createSoundPooolOld(){
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    }

    private void playFinalTickSound(float speed) {
        // The arguments are left and right volume 1, priority 1, no loop and the given playback
        // rate, so 0.3 plays the final tick slowed down.
        mSoundPool.play(mHashMap.get(1), 1, 1, 1, 0, speed);
    }
    
    private void playTickSound(float speed) {
        mSoundPool.play(mHashMap.get(2), 1, 1, 1, 0, speed);
    }
    
    private int setRandomCartoon (int activeCartoonsListSize) {
    	// The bounds are 0 and size − 1; for a one-item list both are 0. The playlist screen
    	// starts this activity only when the list is not empty.
    	int position = Helpers.getRandomNumber(0, activeCartoonsListSize-1);
    	mImageToRotate.setImageBitmap(Helpers.activeCartoons.get(position).getThumbnail());
	    displayText(Helpers.activeCartoons.get(position).getTitle());
	    return position;
    }
    
    private void displayText (String text) {
	    // Cancelling the previous toast first stops titles from earlier picks from queueing behind
	    // the new one.
	    cartoonTitleToast.cancel();
	    cartoonTitleToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
	    cartoonTitleToast.show();
    }
    
    private void startCountDownTimer (long max, long interval) {
    	timer = new CountDownTimer (max,interval){
         	
            @Override
            public void onTick(long millisUntilFinished) {
                mCountDownNum--;
                // Counts above 1 play the regular tick at normal rate. A count of 1 or below plays
                // the final sound at rate 0.3.
                if (mCountDownNum > 1)
                	playTickSound(1);
                else
                	playFinalTickSound(0.3f);
            	// Case n shows the image num(n−1): 6 shows num5, down to 1 showing num0. A count
            	// below 1 changes no image.
            	switch (mCountDownNum) {
                	case 1: 
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num0, 120, 120));
                		break;
                	case 2:
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num1, 120, 120));
                		break;
                	case 3:
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num2, 120, 120));
                		break;
                	case 4:
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num3, 120, 120));
                		break;
                	case 5:
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num4, 120, 120));
                		break;
                	case 6:
                		mImageCountDown.setImageBitmap(Helpers.loadSampledResource(R.drawable.num5, 120, 120));
                		break;			                	
                	default:
                		break;
            	}
                
            }

    @Override
    public void onFinish() {
             cancelViewRes();
             // Play the random cartoon.
	     	 playRandomCartoon(randomMoviePosition);
    }
    	}.start();
    }
    
    public void playRandomCartoon (int cartoonNumInList) {
    	StreamUtils.playVideo(this, getResources(), null, cartoonNumInList);	
    }
    
    private void onTimerCancel () {
    	// Cancels only the timer most recently stored by startCountDownTimer.
    	timer.cancel();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result closes the screen and returns to the one that started it. Only code 10 clears
		// isInPlayMode here, but cancelViewRes, reached through onBackPressed, clears it as well.
		if (requestCode==YOUTUBE) {
			Helpers.isInPlayMode = false;
			this.onBackPressed();
		}
		else {
			this.onBackPressed();
		}
    }
	    
    @Override
    public void onBackPressed() {
    	cancelViewRes();
      super.onBackPressed();
    }
    
    /**
     * Called from onFinish, onBackPressed, onConfigurationChanged and onStop, so one countdown can
     * reach it more than once.
     */
    private void cancelViewRes () {
    	Helpers.isInPlayMode = false;
    	cartoonTitleToast.cancel();
        mImageToRotate.setVisibility(ImageView.GONE);
        mImageToRotate.clearAnimation();
        mImageToRotate.setImageBitmap(null);
        mImageCountDown.setVisibility(ImageView.GONE);
        mImageCountDown.setImageBitmap(null);
        onTimerCancel();
        // Releasing frees the loaded tick samples; only onCreate builds a sound pool.
        mSoundPool.release();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the listener again, so shakes count only while the screen shows.
        mSensorManager.unregisterListener(mSensorListener);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	      // A configuration change delivered here ends the countdown the same way as going back,
	      // but the activity stays open.
	      cancelViewRes();
	}
    
    @Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen cancels the countdown, so the picked cartoon is not played while the
		// activity is stopped.
		cancelViewRes();
	}
    
}
