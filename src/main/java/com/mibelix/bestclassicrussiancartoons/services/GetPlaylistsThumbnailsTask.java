/*
 * Runs on its own thread and downloads each playlist's thumbnail from its URL, in list order,
 * decoding it into a Bitmap stored on that Playlist object. A failed download or decode leaves
 * that thumbnail null and moves on to the next one. When the whole list is done, an empty Message
 * goes to replyTo; an exception outside the per-item handling is only logged, and then no message
 * is sent.
 */
package com.mibelix.bestclassicrussiancartoons.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.mibelix.bestclassicrussiancartoons.domain.Playlist;
import com.mibelix.bestclassicrussiancartoons.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class GetPlaylistsThumbnailsTask extends Thread{
	private final Handler replyTo;
	InputStream in;
	private List<Playlist> playlists;
	private Bitmap image;
	
	public GetPlaylistsThumbnailsTask(Handler replyTo, List<Playlist> playlists) {
		this.replyTo = replyTo;
		this.playlists = playlists;
	}
	
	@Override
	public void run() {
		try {
			for(int i=0; i<playlists.size(); i++){
				try {
					in = new URL(playlists.get(i).getThumbnailUrl()).openStream();
					// decodeStream returns null for data it cannot decode, so a thumbnail can also
					// end up null without any exception.
					image = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.e("Image", e);
					e.printStackTrace();
					playlists.get(i).setThumbnail(null);
					if (in != null)
						in.close();
					continue;
				}
				playlists.get(i).setThumbnail(image);
				// Закрываем поток
				in.close();
			}
			// The message carries no data; the receiver reads the bitmaps from the Playlist
			// objects it passed in.
			Message msg = Message.obtain();
			replyTo.sendMessage(msg);
		} catch (Exception e) {
			Log.e("Feck", e);
		}
	}
}
