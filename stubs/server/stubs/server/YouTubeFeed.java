// Stands in for YouTube's old public video feed (gdata.youtube.com/feeds/api/videos/ID?v=2&alt=json; the setting
// youtube.gdata.url points MATHelper at /youtube/feeds/api/videos/ here): a video id's entry gives the stream address
// (as yt$format 6) and the duration that the seed's "youtube_videos" hold for it; an unknown id is 404.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class YouTubeFeed implements HttpHandler {

    private final Store s;

    YouTubeFeed(Store s) {
        this.s = s;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1);
        JsonObject entry = null;
        synchronized (s) {
            for (JsonElement e : s.arr("youtube_videos")) {
                JsonObject v = e.getAsJsonObject();
                if (Store.str(v, "video_id").equals(id)) {
                    entry = entry(v);
                }
            }
        }
        byte[] body = (entry == null ? "Video not found" : entry.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", entry == null ? "text/plain" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(entry == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"entry": {"media$group": {"media$content": [{"url", "yt$format"}], "yt$duration": {"seconds"}}}} */
    private static JsonObject entry(JsonObject v) {
        // The entry holds only one media$content of format 6 and the duration, unlike YouTube's
        // feed entry, which also held title, author, thumbnails and other formats.
        JsonObject content = new JsonObject();
        content.addProperty("url", Store.str(v, "stream"));
        content.addProperty("yt$format", 6);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject duration = new JsonObject();
        duration.addProperty("seconds", Store.str(v, "seconds"));
        JsonObject group = new JsonObject();
        group.add("media$content", contents);
        group.add("yt$duration", duration);
        JsonObject entry = new JsonObject();
        entry.add("media$group", group);
        JsonObject feed = new JsonObject();
        feed.add("entry", entry);
        return feed;
    }
}
