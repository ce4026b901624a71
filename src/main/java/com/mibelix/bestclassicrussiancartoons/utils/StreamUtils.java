/*
 * Static helpers that read a whole stream into a String, check for an available network, and open
 * a YouTube watch page for an entry of Helpers.activeCartoons. playVideo uses the static flag
 * Helpers.isInPlayMode to ignore further calls and records the touched view in lastSelectedView.
 * The private constructor keeps the class from being instantiated.
 */
package com.mibelix.bestclassicrussiancartoons.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.ui.adapter.VideoAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {

	/**
	 * Request code passed to startActivityForResult and handed back to the launching activity's
	 * onActivityResult.
	 */
	private static final int YOUTUBE = 10;
	private StreamUtils() {
	}

	Context context;
	/**
	 * The view highlighted by the latest playVideo call; it may be null.
	 */
	public static View lastSelectedView = null;
	static VideoAdapter.ViewHolder viewHolder;
	/**
	 * Decodes the stream as UTF-8 in chunks of up to 1024 characters and closes it in finally,
	 * even when reading fails. A null stream returns an empty string.
	 */
	public static String convertToString(InputStream inputStream) throws IOException {

		Writer writer;
		if (inputStream != null) {
			writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"), 1024);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inputStream.close();
			}

			return writer.toString();
		}
		else{
			return "";
		}
	}

	/**
	 * True only when an active network exists and reports itself available; with no active network
	 * the result is false.
	 */
	public static boolean isOnline(Context context){
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns at once while Helpers.isInPlayMode is set, and sets that flag without clearing it,
	 * so every later call returns early until the flag is cleared elsewhere. context must be an
	 * Activity for the cast, and position must be a valid index into Helpers.activeCartoons.
	 */
	public static void playVideo(Context context, Resources res, View view, int position){

		if (Helpers.isInPlayMode)
			return;
		Helpers.isInPlayMode = true;

		lastSelectedView = view;
		if (view != null)
			view.setBackgroundColor(res.getColor(R.color.list_item_on_touch_color));

		Intent videoClient = new Intent(Intent.ACTION_VIEW);
		videoClient.setData(Uri.parse("http://www.youtube.com/watch?v=" + Helpers.activeCartoons.get(position).getVideoId()));
		((Activity)context).startActivityForResult(videoClient, YOUTUBE);

		Toast.makeText(context, Helpers.activeCartoons.get(position).getTitle(), Toast.LENGTH_LONG).show();
	}
}
