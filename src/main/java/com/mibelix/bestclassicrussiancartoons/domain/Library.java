package com.mibelix.bestclassicrussiancartoons.domain;

import com.mibelix.bestclassicrussiancartoons.utils.Helpers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Library implements Serializable 
{
	private String user;
	private ArrayList<Video> videos;
	private ArrayList<Playlist> playlists;

	public Library(String user, ArrayList<Video> videos, ArrayList<Playlist> playlists) 
	{
		this.user = user;
		this.videos = videos;
		this.playlists = playlists;
	}

	public String getUser() 
	{
		return user;
	}

	public List<Video> getPartOfVideos() 
	{
		// This returns a view backed by the list, from Helpers.videosStart inclusive to videosEnd
		// exclusive. For example, 0 and 10 give the first ten videos. Bounds outside the list make
		// subList throw.
		return videos.subList(Helpers.videosStart, Helpers.videosEnd);
	}
	
	/**
	 * Get list of all videos on YouTube channel.
	 * 
	 * @return - list of all videos on YouTube channel
	 */
	public List<Video> getAllVideos() 
	{
		return videos;
	}
	
	public int getAllVideosSize()
	{
		return videos.size();
	}
	
	/**
	 * Get list of all playlists on YouTube channel.
	 * 
	 * @return - list of all playlists on the channel.
	 */
	public ArrayList<Playlist> getPlaylists() 
	{
		return playlists;
	}

}
