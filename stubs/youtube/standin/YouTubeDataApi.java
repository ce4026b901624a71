/*
 * Stand-in for the YouTube Data API v3, which can't be had here. A small HTTP server on the
 * loopback address answers the three requests the app makes (playlists, playlistItems, videos)
 * and serves the thumbnail images, all from a channel file (JSON) and the images beside it. The
 * file is read anew for each request, so an edited channel is seen at once. Only the fields the
 * app reads are given.
 *
 * The channel file: {"pageSize": n (optional cap on maxResults), "playlists": [{"id", "title",
 * "thumbnail" (a path beside the file), "videos": [{"id", "title", "description", "duration"
 * (ISO 8601), "thumbnail", and optionally "privacyStatus" (default public), "uploadStatus"
 * (default processed), "regionRestriction" (an object)}]}]}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeDataApi {

    private final File channelFile;
    private HttpServer server;
    private String address;

    public YouTubeDataApi(File channelFile) {
        this.channelFile = channelFile;
    }

    /** Starts the server on a free loopback port and returns the API's base address. */
    public String start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::answer);
        server.start();
        address = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
        return address + "youtube/v3/";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String type = "application/json; charset=UTF-8";
        int status = 200;
        byte[] body;
        try {
            JSONObject channel = new JSONObject(new String(Files.readAllBytes(channelFile.toPath()), StandardCharsets.UTF_8));
            File image = new File(channelFile.getAbsoluteFile().getParentFile(), path);
            JSONObject reply = null;
            // No request here is checked for an API key; the real YouTube Data API refuses
            // requests that carry neither a key nor OAuth credentials.
            if (path.endsWith("/youtube/v3/playlists")) {
                reply = playlists(channel);
            } else if (path.endsWith("/youtube/v3/playlistItems")) {
                reply = playlistItems(channel, query);
            } else if (path.endsWith("/youtube/v3/videos")) {
                // Only one id is looked up, and it must match exactly; the real videos.list takes
                // a comma-separated list of ids and returns an item for each.
                reply = videos(channel, query.get("id"));
            }
            if (reply != null) {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            } else if (image.isFile()) {
                type = "image/png";
                body = Files.readAllBytes(image.toPath());
            } else {
                status = 404;
                body = error(404, "notFound: " + path);
            }
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Every playlist in the file comes back in one reply, whatever the query says; the real
     * playlists.list needs a filter such as channelId and pages its results, five per page by
     * default.
     */
    private JSONObject playlists(JSONObject channel) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray playlists = channel.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONObject playlist = playlists.getJSONObject(i);
            items.put(new JSONObject()
                    .put("id", playlist.getString("id"))
                    .put("etag", hash(channel.toString()) + "/" + hash(playlist.toString()))
                    .put("snippet", new JSONObject()
                            .put("title", playlist.getString("title"))
                            .put("thumbnails", thumbnails(playlist)))
                    .put("contentDetails", new JSONObject()
                            .put("itemCount", playlist.getJSONArray("videos").length())));
        }
        return new JSONObject().put("items", items);
    }

    private JSONObject playlistItems(JSONObject channel, Map<String, String> query) throws JSONException {
        JSONObject playlist = playlist(channel, query.get("playlistId"));
        if (playlist == null)
            return null;
        JSONArray videos = playlist.getJSONArray("videos");
        int pageSize = Math.min(Integer.parseInt(query.getOrDefault("maxResults", "5")),
                channel.optInt("pageSize", 50));
        String token = query.get("pageToken");
        // Page tokens here are "p" followed by the index of the next item, and a token of any
        // other shape ends in a 500 reply; the real API's page tokens are opaque strings.
        int first = token == null ? 0 : Integer.parseInt(token.substring(1));
        int end = Math.min(first + pageSize, videos.length());
        JSONArray items = new JSONArray();
        for (int i = first; i < end; i++) {
            JSONObject video = videos.getJSONObject(i);
            items.put(new JSONObject()
                    .put("contentDetails", new JSONObject().put("videoId", video.getString("id")))
                    .put("status", new JSONObject().put("privacyStatus", video.optString("privacyStatus", "public"))));
        }
        JSONObject page = new JSONObject()
                .put("pageInfo", new JSONObject().put("totalResults", videos.length()).put("resultsPerPage", pageSize))
                .put("items", items);
        if (end < videos.length())
            page.put("nextPageToken", "p" + end);
        return page;
    }

    private JSONObject videos(JSONObject channel, String id) throws JSONException {
        JSONObject video = video(channel, id);
        JSONArray items = new JSONArray();
        if (video != null) {
            JSONObject contentDetails = new JSONObject().put("duration", video.getString("duration"));
            if (video.has("regionRestriction"))
                contentDetails.put("regionRestriction", video.get("regionRestriction"));
            items.put(new JSONObject()
                    .put("id", id)
                    .put("snippet", new JSONObject()
                            .put("title", video.getString("title"))
                            .put("description", video.optString("description"))
                            .put("thumbnails", thumbnails(video)))
                    .put("contentDetails", contentDetails)
                    .put("status", new JSONObject()
                            .put("uploadStatus", video.optString("uploadStatus", "processed"))
                            .put("privacyStatus", video.optString("privacyStatus", "public"))));
        }
        return new JSONObject()
                .put("pageInfo", new JSONObject().put("totalResults", items.length()).put("resultsPerPage", items.length()))
                .put("items", items);
    }

    /** The playlist with this id, or null. */
    private static JSONObject playlist(JSONObject channel, String id) throws JSONException {
        JSONArray playlists = channel.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            if (playlists.getJSONObject(i).getString("id").equals(id))
                return playlists.getJSONObject(i);
        }
        return null;
    }

    /** The first video with this id in any playlist, or null. */
    private static JSONObject video(JSONObject channel, String id) throws JSONException {
        JSONArray playlists = channel.getJSONArray("playlists");
        for (int i = 0; i < playlists.length(); i++) {
            JSONArray videos = playlists.getJSONObject(i).getJSONArray("videos");
            for (int k = 0; k < videos.length(); k++) {
                if (videos.getJSONObject(k).getString("id").equals(id))
                    return videos.getJSONObject(k);
            }
        }
        return null;
    }

    private JSONObject thumbnails(JSONObject item) throws JSONException {
        // Only a medium thumbnail is given; the real snippet also carries default and high sizes,
        // among others.
        return new JSONObject().put("medium", new JSONObject().put("url", address + item.getString("thumbnail")));
    }

    private static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static byte[] error(int code, String message) {
        return ("{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
