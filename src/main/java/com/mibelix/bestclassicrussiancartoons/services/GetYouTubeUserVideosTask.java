package com.mibelix.bestclassicrussiancartoons.services;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mibelix.bestclassicrussiancartoons.domain.Library;
import com.mibelix.bestclassicrussiancartoons.domain.Playlist;
import com.mibelix.bestclassicrussiancartoons.domain.Video;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.mibelix.bestclassicrussiancartoons.utils.Log;
import com.mibelix.bestclassicrussiancartoons.utils.SQLUtils;
import com.mibelix.bestclassicrussiancartoons.utils.StreamUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the local database with the online playlists. New or changed playlists and their public,
 * unrestricted videos are collected into a Library for replyTo. Playlists no longer online are
 * deleted locally.
 */
public class GetYouTubeUserVideosTask extends Thread {
	private final Handler replyTo;
	public static final String LIBRARY = "Library";
	Context context;
	final private String username;
	ArrayList<Video> videos = new ArrayList<Video>();
	ArrayList<Playlist> playlists = new ArrayList<Playlist>();
	SQLUtils sqlUtils;
	Resources res;
	ArrayList<String> videosIds = new ArrayList<String>();
	ArrayList<String> playlistsIds = new ArrayList<String>();
	int totalItems = 0;

	public GetYouTubeUserVideosTask(Handler replyTo, String username, Context context) {
		this.replyTo = replyTo;
		this.username = username;
		sqlUtils = new SQLUtils(context);
		res = context.getResources();
	}

	@Override
	public void run() {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpUriRequest request = new HttpGet(Helpers.getPlaylistsUrl());

			HttpResponse response = client.execute(request);
			String jsonString = StreamUtils.convertToString(response.getEntity().getContent());
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsonPlaylists = json.getJSONArray("items");
			// Starts as every stored playlist id. Each id seen online is removed, so the ids left
			// after the loop are the ones to delete.
			playlistsIds = sqlUtils.getPlaylistsIds();

			for (int i = 0; i < jsonPlaylists.length(); i++) {
				JSONObject jsonPlaylist = null;
				Boolean isGetVideos = false;
				Boolean isAddPlaylist = false;
				jsonPlaylist = jsonPlaylists.getJSONObject(i);
				String playlistId = jsonPlaylist.getString("id");

				int onlinePlaylistSize = jsonPlaylist.getJSONObject("contentDetails").getInt("itemCount");

				// обновляем список плейлистов
				if (sqlUtils.isPlaylistExist(playlistId)) { // если плейлист уже в базе
					playlistsIds.remove(playlistId); // удаляем из списка имеющихся плейлистов для последующего анализа
					if (onlinePlaylistSize > 0) {
						// Only the part after the first "/" of each etag is compared. An etag
						// without "/" throws here and ends the whole sync with a null library.
						String online_etag = jsonPlaylist.getString("etag").split("/")[1];
						String local_etag = sqlUtils.getEtag(playlistId).split("/")[1];
						if (online_etag.matches(local_etag)) // переходим к следующему
							continue;
						else{ // при несовпадении чистим плейлист, а потом добавляем в него заново видео
							// Ids are wrapped in double quotes because these remove methods take
							// the quoted, comma-separated list built at the end of run().
							sqlUtils.removePlaylists("\""+playlistId+"\"");
							sqlUtils.removePlaylistsItems("\""+playlistId+"\"");
							isAddPlaylist = true;
							isGetVideos = true;
						}
					} else { // если пусто очищаем таблицу от локальных видео и переходим на следующий плейлист
						// An empty online playlist is dropped locally and is not added to the
						// result.
						sqlUtils.removePlaylistsItems("\""+playlistId+"\"");
						sqlUtils.removePlaylists("\""+playlistId+"\"");
					}
				} else { // если плейлиста нет в базе, то добавляем его и заполняем данными в методе, если не пуст.
					if(onlinePlaylistSize > 0){
						isGetVideos = true;
						isAddPlaylist = true;
					}
				}

				if(isAddPlaylist){
					String title = jsonPlaylist.getJSONObject("snippet").getString("title");
					// The full etag is stored, so the next run can split it the same way.
					String online_etag = jsonPlaylist.getString("etag");
					String thumbnailUrl = jsonPlaylist.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
					playlists.add(new Playlist(playlistId,title,online_etag,thumbnailUrl, null));
				}

				// Обновляем список видео в текущем плейлисте
				// Если текущий плейлист новый или было несовпадение etags перезаписываем его заново.
				if(isGetVideos){
					Boolean boolNextPage = true;
					// The first page is requested with the literal "nextPageToken" as the token
					// argument. Later pages use "pageToken=" plus the token returned by the
					// previous page.
					String pageToken = "nextPageToken";
					// Seeded with this playlist's stored video ids. getBlockOfPlaylistItems
					// removes each id it handles, so the ids left after paging are deleted below.
					videosIds = sqlUtils.getCartoonsIds(playlistId);
					while (boolNextPage){
						String playlist = Helpers.getSpecificPlaylistUrl(playlistId, pageToken);
						request = new HttpGet(playlist);
						response = client.execute(request);
						jsonString = StreamUtils.convertToString(response.getEntity().getContent());
						json = new JSONObject(jsonString);
						// Paging stops when the response has no nextPageToken; that last page is
						// still processed.
						if(json.isNull("nextPageToken"))
							boolNextPage = false;
						else{
							pageToken = "pageToken="+ json.getString("nextPageToken");
						}
						getBlockOfPlaylistItems(json,playlistId);
					}
					// При отсмотре всех элементов плейлиста, блок выше оставляет в массиве videosIds тольку те видео,
					// которые необходимо удалить из Listadapter.
					// Удаляем их и перезаполняем остальые.
					for(int m = 0; m < videosIds.size(); m++){
						sqlUtils.removeVideo(videosIds.get(m));
					}
				}
			}
			// если после провеки осталась хоть одна позиция, значит
			// данный плейлист удален с youtube и удаляем его из локальной базы
			if(playlistsIds.size() > 0){
				// For ids a and b this builds "a","b", each in double quotes.
				String quotedPlaylistsIds = "\""+playlistsIds.get(0)+"\"";
				for(int k = 1; k < playlistsIds.size(); k++){
					quotedPlaylistsIds += ",\""+playlistsIds.get(k)+"\"";
				}
				sqlUtils.removePlaylists(quotedPlaylistsIds);
				sqlUtils.removePlaylistsItems(quotedPlaylistsIds);
			}

			Library lib = new Library(username, videos, playlists);
			sendMsg(lib);

		} catch (ClientProtocolException e) {
			Log.e("Network", e);
			// Every failure sends a null library, so the receiver must handle null.
			sendMsg(null);
		} catch (IOException e) {
			Log.e("Network", e);
			sendMsg(null);
		} catch (JSONException e) {
			Log.e("JSON", e);
			sendMsg(null);
		} catch (Exception e) {
			Log.e("General", e);
			sendMsg(null);
		}
	}

	/**
	 * Handles one page of playlist items. Private, missing, rejected or region-restricted videos
	 * are deleted if stored and never added; new valid ones are appended to videos. A video whose
	 * metadata request fails is skipped and, if stored, kept. Returns 1.
	 */
	private int getBlockOfPlaylistItems(JSONObject json, String playlistId) throws JSONException{
		JSONArray jsonArray = json.getJSONArray("items");
		JSONObject jsonVideoItemsObj = null;
		for (int i = 0; i < jsonArray.length(); i++) {

			Boolean isExists = false;
			Boolean toRemoveVideo = false;


			JSONObject jsonPlaylistItem = jsonArray.getJSONObject(i);
			String videoId = jsonPlaylistItem.getJSONObject("contentDetails").getString("videoId");
			if(!jsonPlaylistItem.getJSONObject("status").getString("privacyStatus").equals("public"))
				toRemoveVideo = true;
			else{
				// Stored videos are still fetched, because one that became rejected or restricted
				// must be deleted.
				if(videosIds.contains(videoId))
					isExists = true;
				try {
					//получаем общие метаданные видео
					HttpClient client = new DefaultHttpClient();
					HttpUriRequest request = new HttpGet(Helpers.getVideoUrl(videoId));

					HttpResponse response = client.execute(request);
					String jsonString = StreamUtils.convertToString(response.getEntity().getContent());
					JSONObject jsonVideo = new JSONObject(jsonString);
					if(jsonVideo.getJSONObject("pageInfo").getInt("totalResults") == 0)
						toRemoveVideo = true;
					else{
						jsonVideoItemsObj = jsonVideo.getJSONArray("items").getJSONObject(0);
						//проверяем запрет на видео
						//если отклонено или не null.
						if(jsonVideoItemsObj.getJSONObject("status").getString("uploadStatus").equals("rejected") ||
								!jsonVideoItemsObj.getJSONObject("contentDetails").isNull("regionRestriction")){
							toRemoveVideo = true;
						}
					}
				} catch (IOException e) {
					Log.e("Network", e);
					// The video stays as it is stored, and the rest of the page goes on.
					videosIds.remove(videoId);
					continue;
				}
			}
			// Taking a handled id out of videosIds keeps it from the deletion pass that follows
			// paging.
			if(isExists && toRemoveVideo == true){
				sqlUtils.removeVideo(videoId);
				videosIds.remove(videoId);
			}else if (isExists){
				videosIds.remove(videoId);
			}else if (!toRemoveVideo){
				// Reached only for a new public video whose metadata was fetched, so
				// jsonVideoItemsObj belongs to this item. Double quotes in the title become single
				// quotes.
				String title = jsonVideoItemsObj.getJSONObject("snippet").getString("title").replace("\"", "'");
				String originDuration = jsonVideoItemsObj.getJSONObject("contentDetails").getString("duration");
				int duration = Helpers.getFormattedDurationInSec(originDuration);
				// "PT1H2M3S" becomes "1ч. 2мин. 3сек.". getFormattedDurationInSec supplies the
				// seconds value stored alongside it.
				String formatedDuration = originDuration.replace("PT", "")
						.replace("H", "ч. ").replace("M","мин. ")
						.replace("S", "сек.");
				String description = jsonVideoItemsObj.getJSONObject("snippet").getString("description");
				String videoUrl = "https://www.youtube.com/watch?v=" + videoId;
				String thumbnailUrl = jsonVideoItemsObj.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
				videos.add(new Video(videoId, title, description, videoUrl, null, 0, formatedDuration,duration, thumbnailUrl, playlistId));
			}
		}
		return 1;
	}

	/**
	 * The library travels in the message Bundle under LIBRARY as a Serializable; null means the
	 * sync failed.
	 */
	private void sendMsg(Library lib){
		Bundle data = new Bundle();
		data.putSerializable(LIBRARY, lib);
		Message msg = Message.obtain();
		msg.setData(data);
		replyTo.sendMessage(msg);
	}
}
