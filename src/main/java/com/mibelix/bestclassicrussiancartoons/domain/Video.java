/*
 * Holds one video's fields as given to the constructor; only the thumbnail and the favorite flag
 * can change afterwards.
 */
package com.mibelix.bestclassicrussiancartoons.domain;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Domain class which describes video item.
 */
public class Video implements Serializable 
{
	private String videoId;
	private String title;
	private String description;
	private String url;
	private Bitmap thumbnail;
	private String thumbnailUrl;
	/**
	 * Stored as an int; setIsFavorite writes 1 for true and 0 for false, while the constructor
	 * stores whatever int it is given.
	 */
	private int isFavorite;
	/**
	 * The formatted text and the numeric duration are both supplied by the caller; neither is
	 * derived from the other here.
	 */
	private String formattedDuration;
	private int duration;
	private String playlistId;

	public Video(String videoId, String title, String description, String url, Bitmap thumbnail, 
			int isFavorite, String formattedDuration, int duration, String thumbnailUrl, 
			String playlistId) 
	{
		this.videoId = videoId;
		this.title = title;
		this.description = description;
		this.url = url;
		this.thumbnail = thumbnail;
		this.isFavorite = isFavorite;
		this.formattedDuration = formattedDuration;
		this.duration = duration;
		this.thumbnailUrl = thumbnailUrl;
		this.playlistId = playlistId;
	}

	public String getVideoId() 
	{
		return videoId;
	}

	public String getTitle() 
	{
		return title;
	}

	public String getDescription() 
	{
		return description;
	}

	public String getUrl() 
	{
		return url;
	}

	public Bitmap getThumbnail() 
	{
		return thumbnail;
	}
	
	public String getPlaylistId() 
	{
		return playlistId;
	}

	public int getIsFavorite() 
	{
		return isFavorite;
	}
	
	/**
	 * Returns the formattedDuration field despite the spelling of the method name.
	 */
	public String getFormatedDuration()
	{
		return formattedDuration;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}
	
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Converts the flag to the int form used by getIsFavorite, for example true gives 1.
	 */
	public void setIsFavorite(boolean isFavorite)
	{
		if(isFavorite)
		{ this.isFavorite = 1; }
		else
		{ this.isFavorite = 0; }
	}
}
