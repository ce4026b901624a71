package com.mibelix.bestclassicrussiancartoons.services;

import static org.junit.Assert.assertEquals;

import com.mibelix.bestclassicrussiancartoons.AppDriver;
import com.mibelix.bestclassicrussiancartoons.utils.Helpers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * The sync's rules, over starts of the app against a channel file that is edited between them.
 * The sample channel serves two items a page, so its five-item playlist takes three pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GetYouTubeUserVideosTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void syncAndOpen() {
        AppDriver.awaitNext(AppDriver.launch());
    }

    private static List<String> cartoons(String playlistId) {
        return AppDriver.column("SELECT video_id FROM cartoons_table WHERE playlist_id = '" + playlistId + "' ORDER BY video_id");
    }

    private static JSONObject video(String id, String privacyStatus) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("duration", "PT1M")
                .put("thumbnail", "thumbs/cartoon.png").put("privacyStatus", privacyStatus);
    }

    @Test
    public void playlistsAreKeptReplacedOrDeletedAsTheChannelChanges() throws Exception {
        File channelFile = AppDriver.channelCopy(folder.getRoot());
        AppDriver.serve(channelFile);
        syncAndOpen();
        // the page of three holding the fifth item, region-restricted, was read; the private one was left out
        assertEquals(Arrays.asList("nupogodi01", "nupogodi02", "nupogodi03"), cartoons("PLnupogodi"));
        assertEquals(Arrays.asList("prostokvashino1", "vinnipuh1"), cartoons("PLsoyuzmult"));

        // A second start with nothing new leaves everything as it was and opens the playlists.
        AppDriver.execute("UPDATE cartoons_table SET is_favorite = 1");
        syncAndOpen();
        assertEquals(Arrays.asList("1", "1", "1", "1", "1"), AppDriver.column("SELECT is_favorite FROM cartoons_table"));

        // A changed playlist is replaced whole; an unchanged one (same etag) is left alone.
        JSONObject channel = AppDriver.read(channelFile);
        JSONObject soyuzmult = channel.getJSONArray("playlists").getJSONObject(1);
        soyuzmult.put("title", "Союзмультфильм: лучшее").getJSONArray("videos").remove(1);
        AppDriver.write(channelFile, channel);
        syncAndOpen();
        assertEquals(Arrays.asList("prostokvashino1"), cartoons("PLsoyuzmult"));
        assertEquals(Arrays.asList("0"), AppDriver.column("SELECT is_favorite FROM cartoons_table WHERE playlist_id = 'PLsoyuzmult'"));
        assertEquals(Arrays.asList("1", "1", "1"), AppDriver.column("SELECT is_favorite FROM cartoons_table WHERE playlist_id = 'PLnupogodi'"));
        assertEquals(Arrays.asList("Ну, погоди!", "Союзмультфильм: лучшее"),
                AppDriver.column("SELECT playlist_title FROM playlists_table ORDER BY playlist_title"));

        // A playlist gone online and one emptied are deleted with their cartoons; a new playlist
        // that brings no public video still ends in the playlists screen.
        channel.getJSONArray("playlists").remove(0);
        soyuzmult.put("videos", new JSONArray());
        channel.getJSONArray("playlists").put(new JSONObject().put("id", "PLnew").put("title", "Новое")
                .put("thumbnail", "thumbs/playlist.png")
                .put("videos", new JSONArray().put(video("private1", "private"))));
        AppDriver.write(channelFile, channel);
        syncAndOpen();
        assertEquals(Arrays.asList("PLnew"), AppDriver.column("SELECT playlist_id FROM playlists_table"));
        assertEquals(Arrays.asList(), AppDriver.column("SELECT video_id FROM cartoons_table"));
    }

    @Test
    public void storedCartoonsThatBecomePrivateRejectedOrRestrictedAreDeletedAndMissingThumbnailsReplaced() throws Exception {
        File channelFile = AppDriver.channelCopy(folder.getRoot());
        JSONObject channel = AppDriver.read(channelFile);
        // A playlist missing from the database but with stored cartoons is read item by item.
        AppDriver.serve(channelFile);
        syncAndOpen();
        AppDriver.execute("DELETE FROM playlists_table");
        JSONArray videos = channel.getJSONArray("playlists").getJSONObject(0).getJSONArray("videos");
        videos.getJSONObject(0).put("privacyStatus", "private");
        videos.getJSONObject(1).put("uploadStatus", "rejected");
        videos.getJSONObject(2).put("regionRestriction", new JSONObject().put("blocked", new JSONArray().put("RU")));
        videos.put(video("nupogodi06", "public").put("thumbnail", "thumbs/missing.png"));
        AppDriver.write(channelFile, channel);
        syncAndOpen();
        assertEquals(Arrays.asList("nupogodi06"), cartoons("PLnupogodi"));
        // a thumbnail that can't be had is stored as the 64-pixel folder icon, read back one smaller
        assertEquals(63, Helpers.allDBCartoons.get(0).getThumbnail().getWidth());
    }

    /**
     * Puts a loopback server between the app and the stand-in that passes every request on but
     * closes the connection unanswered when one video's metadata is asked for.
     */
    private static HttpServer serveLosing(File channel, String[] lostVideo) throws Exception {
        AppDriver.serve(channel);
        String api = Helpers.apiBaseUrl;
        HttpServer lossy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lossy.createContext("/", exchange -> {
            String request = exchange.getRequestURI().getRawPath().substring(1) + "?" + exchange.getRequestURI().getRawQuery();
            if (request.startsWith("videos?") && request.contains("&id=" + lostVideo[0] + "&")) {
                exchange.close();
                return;
            }
            byte[] body;
            try (InputStream in = new URL(api + request).openStream()) {
                body = in.readAllBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        lossy.start();
        Helpers.apiBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + lossy.getAddress().getPort() + "/";
        return lossy;
    }

    @Test
    public void aVideoWhoseMetadataCantBeHadIsSkippedOrKeptIfStoredAndTheRestOfItsPageIsRead() throws Exception {
        String[] lostVideo = {"nupogodi01"};
        HttpServer lossy = serveLosing(AppDriver.channelCopy(folder.getRoot()), lostVideo);
        syncAndOpen();
        assertEquals(Arrays.asList("nupogodi02", "nupogodi03"), cartoons("PLnupogodi"));

        // The playlist, missing from the database, is read again item by item.
        AppDriver.execute("DELETE FROM playlists_table");
        lostVideo[0] = "nupogodi02";
        syncAndOpen();
        assertEquals(Arrays.asList("nupogodi01", "nupogodi02", "nupogodi03"), cartoons("PLnupogodi"));
        lossy.stop(0);
    }
}
