/*
 * Binds Video objects to cartoons_list_row rows, showing the thumbnail, a favorite marker, title,
 * description and formatted duration. One shared SwipeDetector is attached to each newly inflated
 * row. The ViewHolder tag set on each bind carries the row's current position and favorite icon,
 * and SwipeDetector reads it to play or toggle the right video.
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
import com.mibelix.bestclassicrussiancartoons.domain.Video;

import java.util.List;

public class VideoAdapter extends BaseAdapter{

	/**
	 * A single detector serves all rows, so its fields describe only the gesture in progress.
	 */
	final SwipeDetector swipeDetector = new SwipeDetector();
    List<Video> videos;
    private LayoutInflater mInflater;

    public VideoAdapter(Context context, List<Video> aData) {
        videos = aData;
        mInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return videos.size();
    }

    public Object getItem(int position) {
        return videos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cartoons_list_row, parent, false);
            viewHolder.position = position;
            // The listener is attached only on inflation; recycled rows already have it.
            convertView.setOnTouchListener(swipeDetector);
        }

        // A new holder replaces the tag on recycled rows, so the detector never sees a stale
        // position.
        convertView.setTag(viewHolder);

        Video video = videos.get(position);

        ImageView cartoonThumbnail = (ImageView) convertView.findViewById(R.id.imagePreview);
        cartoonThumbnail.setImageBitmap(video.getThumbnail());

        ImageView cartoonFavIcon = (ImageView) convertView.findViewById(R.id.favoritesIcon);
        cartoonFavIcon.setImageResource(R.drawable.favicon);
        // Only the value 1 shows the marker. INVISIBLE keeps the icon's space, so the row layout
        // does not shift.
        if(video.getIsFavorite() == 1)
        	cartoonFavIcon.setVisibility(View.VISIBLE);
        else
        	cartoonFavIcon.setVisibility(View.INVISIBLE);

        TextView title = (TextView) convertView.findViewById(R.id.cartoonNameTextView);
        title.setText(video.getTitle());

        TextView description = (TextView) convertView.findViewById(R.id.cartoonDescriptionTextView);
        description.setText(video.getDescription());

        TextView duration = (TextView) convertView.findViewById(R.id.cartoonDurationTextView);
        duration.setText(video.getFormatedDuration());

        viewHolder.position = position;
        viewHolder.cartoonFavIcon = cartoonFavIcon;
        return convertView;
    }

    static public class ViewHolder{
        public int position;
        /**
         * Lets code that holds the tag change the favorite marker without calling findViewById.
         */
        public ImageView cartoonFavIcon;
    }
}
