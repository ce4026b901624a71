package com.mibelix.bestclassicrussiancartoons.utils;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application keeps the app's one analytics Tracker, which the welcome screen hands on
 * through Helpers.mTracker.
 */
public class AnalyticsApplication extends Application {

	private Tracker mTracker;

	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
