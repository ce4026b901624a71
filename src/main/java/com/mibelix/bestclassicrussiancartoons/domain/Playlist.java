/*
 * Holds one channel playlist: its id, title, etag and thumbnail address, plus the thumbnail
 * Bitmap, which is the only value that can change after construction.
 */
package com.mibelix.bestclassicrussiancartoons.domain;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Playlist implements Serializable 
{
	private String playlistId;
	private String title;
	private String etag;
	private String thumbnailUrl;
	private Bitmap thumbnail;

	public Playlist(String playlistId, String title, String etag, String thumbnailUrl, Bitmap thumbnail) 
	{
		this.playlistId = playlistId;
		this.title = title;
		this.etag = etag;
		this.thumbnail = thumbnail;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPlaylistId() 
	{
		return playlistId;
	}
	
	public String getTitle() 
	{
		return title;
	}

	public String getEtag() 
	{
		return etag;
	}

	public Bitmap getThumbnail() 
	{
		return thumbnail;
	}
	
	public String getThumbnailUrl() 
	{
		return thumbnailUrl;
	}
	
	/**
	 * Replaces the Bitmap given to the constructor, which may be null until a thumbnail is set.
	 */
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}
}
