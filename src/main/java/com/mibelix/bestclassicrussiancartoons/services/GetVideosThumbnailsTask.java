/*
 * Runs on its own thread and downloads each video's thumbnail URL in order, decoding it into a
 * Bitmap that is set on that Video. A failed item gets a null thumbnail, and the loop continues.
 * Once the whole list is done, an empty Message tells replyTo that the bitmaps are ready.
 */
package com.mibelix.bestclassicrussiancartoons.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.utils.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class GetVideosThumbnailsTask extends Thread{
	private final Handler replyTo;
	InputStream in;
	private List<Video> videos;
	private Bitmap image;
	
	public GetVideosThumbnailsTask(Handler replyTo, List<Video> videos) {
		this.replyTo = replyTo;
		this.videos = videos;
	}
	
	@Override
	public void run() {
		try {
			for(int i=0; i<videos.size(); i++){
				try {
					in = new URL(videos.get(i).getThumbnailUrl()).openStream();
					image = BitmapFactory.decodeStream(in);
					// Закрываем поток
					in.close();
				} catch (Exception e) {
					Log.e("Image", e);
					e.printStackTrace();
					// This is also reached when closing the stream fails after a successful
					// decode, so that video is left without a thumbnail.
					videos.get(i).setThumbnail(null);
					if (in != null)
						in.close();
					continue;
				}
				videos.get(i).setThumbnail(image);
			}
			Message msg = Message.obtain();
			replyTo.sendMessage(msg);
		} catch (Exception e) {
			// Any exception that escapes the per-item catch ends the pass without sending a reply.
			Log.e("Feck", e);
		}
	}
}
