/*
 * Binds Playlist objects to playlists_list_row rows, showing each playlist's thumbnail, title and
 * a video count. The count is queried from the database through SQLUtils on every bind. The list
 * is the caller's own reference, so the adapter shows its current contents whenever the list view
 * asks again.
 */
package com.mibelix.bestclassicrussiancartoons.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelix.bestclassicrussiancartoons.R;
import com.mibelix.bestclassicrussiancartoons.domain.Playlist;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.SQLUtils;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter{
	final SwipeDetector swipeDetector = new SwipeDetector();
	List<Playlist> playlists;
	private LayoutInflater mInflater;
	SQLUtils sqlUtils;
	Context context;

	public PlaylistAdapter(Context context, List<Playlist> aData) {
		playlists = aData;
		mInflater = LayoutInflater.from(context);
		sqlUtils = new SQLUtils(context);
		this.context = context;
	}

	public int getCount() {
		return playlists.size();
	}

	public Object getItem(int position) {
		return playlists.get(position);
	}

	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh holder is created on every call and replaces any tag on a recycled view, which
		// keeps the stored position current.
		ViewHolder viewHolder = new ViewHolder();

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.playlists_list_row, parent, false);
			viewHolder.position = position;
		}

		convertView.setTag(viewHolder);

		Playlist playlist = playlists.get(position);

		ImageView playlistThumbnail = (ImageView) convertView.findViewById(R.id.imagePreview);
		// A playlist whose thumbnail download failed has a null bitmap, which leaves the image
		// empty.
		playlistThumbnail.setImageBitmap(playlist.getThumbnail());

		TextView title = (TextView) convertView.findViewById(R.id.playlistNameTextView);
		title.setText(playlist.getTitle());

		TextView videosCount = (TextView) convertView.findViewById(R.id.playlistSizeTextView);
		// This runs one query per bind. A size of 5, for example, is shown as "5 " followed by the
		// suffix Helpers chooses for 5.
		int playlistSize = sqlUtils.getPlaylistSize(playlist.getPlaylistId());
		videosCount.setText(String.valueOf(playlistSize)+" "+Helpers.getVideosCountSuffixText(playlistSize));

		viewHolder.position = position;
		return convertView;
	}

	static public class ViewHolder{
		public int position;
	}
}
