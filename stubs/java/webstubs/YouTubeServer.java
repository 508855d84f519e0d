/*
 * Stand-in for the YouTube Data API (www.googleapis.com/youtube/v3): a small working server over
 * stubs/data/youtube/catalogue.json. The bearer token names the user; subscriptions, ratings and
 * the users' own playlists are kept while it runs; search filters titles by the query; each
 * channel's uploads playlist (UU…) lists its videos; page tokens are the offset of the next page.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class YouTubeServer extends StubServer {

    private final Map<String, LinkedHashSet<String>> subscriptions = new HashMap<>();
    /**
     * Ratings are kept in one map for the whole server, keyed only by video id, so a like from one
     * signed-in user shows up in every user's getRating and myRating lists. The real API keeps
     * ratings per user.
     */
    private final Map<String, String> ratings = new HashMap<>();
    /** playlist id to playlist, each holding its entries {id, video} */
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    private int nextId;

    public YouTubeServer() {
        super("youtube");
        for (JsonElement e : catalogue.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            JsonArray entries = new JsonArray();
            for (JsonElement v : p.getAsJsonArray("items"))
                entries.add(entry(v.getAsString()));
            p.add("entries", entries);
            playlists.put(p.get("id").getAsString(), p);
        }
        route("GET", "i18nRegions", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement g : catalogue.getAsJsonArray("regions"))
                out.add(resource("youtube#i18nRegion", g.getAsString()));
            return list(r, out);
        });
        route("GET", "videos", this::videos);
        route("GET", "videos/getRating", this::getRating);
        route("POST", "videos/rate", this::rate);
        route("GET", "channels", this::channels);
        route("GET", "channelSections", this::sections);
        route("GET", "playlists", this::playlists);
        route("POST", "playlists", this::insertPlaylist);
        route("DELETE", "playlists", this::deletePlaylist);
        route("GET", "playlistItems", this::playlistItems);
        route("POST", "playlistItems", r -> changeItem(r, true));
        route("PUT", "playlistItems", r -> changeItem(r, false));
        route("DELETE", "playlistItems", this::deleteItem);
        route("GET", "subscriptions", this::subscriptions);
        route("POST", "subscriptions", this::subscribe);
        route("DELETE", "subscriptions", this::unsubscribe);
        route("GET", "activities", this::activities);
        route("GET", "search", this::search);
        route("GET", "(videoCategories|guideCategories)", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonElement c : catalogue.getAsJsonArray(r.group(0))) {
                JsonObject o = resource("youtube#category", c.getAsJsonObject().get("id").getAsString()), s = new JsonObject();
                s.add("title", c.getAsJsonObject().get("title"));
                o.add("snippet", s);
                out.add(o);
            }
            return list(r, out);
        });
        route("GET", "images/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
    }

    /**
     * The error body has only code and message. The real API's error object also carries an errors
     * array with reason and domain, so code that reads those fields gets nothing here.
     */
    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject(), e = new JsonObject();
        e.addProperty("code", status);
        e.addProperty("message", message);
        o.add("error", e);
        return o;
    }

    private Reply fail(int status, String message) {
        return Reply.json(status, error(status, message));
    }

    private Reply unauthorized() {
        return fail(401, "Login Required");
    }

    private JsonObject user(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return null;
        return find(catalogue.getAsJsonArray("users"), "token", auth.substring(7));
    }

    private static JsonObject resource(String kind, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("etag", "e-" + id);
        o.addProperty("id", id);
        return o;
    }

    private JsonObject thumbnails(String id) {
        JsonObject t = new JsonObject();
        for (String size : new String[]{"default", "medium", "high"}) {
            JsonObject one = new JsonObject();
            one.addProperty("url", url() + "images/" + id + "-" + size + ".png");
            t.add(size, one);
        }
        return t;
    }

    private JsonObject raw(String kind, String id) {
        return find(catalogue.getAsJsonArray(kind), "id", id);
    }

    private JsonObject videoSnippet(JsonObject v) {
        JsonObject s = new JsonObject();
        s.add("title", v.get("title"));
        s.addProperty("description", v.get("title").getAsString() + " by " + raw("channels", v.get("channel").getAsString()).get("title").getAsString());
        s.add("channelId", v.get("channel"));
        s.add("channelTitle", raw("channels", v.get("channel").getAsString()).get("title"));
        s.add("publishedAt", v.get("publishedAt"));
        s.add("thumbnails", thumbnails(v.get("id").getAsString()));
        return s;
    }

    private JsonObject video(JsonObject v) {
        JsonObject o = resource("youtube#video", v.get("id").getAsString()), details = new JsonObject();
        o.add("snippet", videoSnippet(v));
        details.add("duration", v.get("duration"));
        o.add("contentDetails", details);
        return o;
    }

    private JsonObject channel(JsonObject c) {
        JsonObject o = resource("youtube#channel", c.get("id").getAsString());
        JsonObject s = new JsonObject(), stats = new JsonObject(), branding = new JsonObject(), settings = new JsonObject();
        s.add("title", c.get("title"));
        s.addProperty("description", "Channel of " + c.get("title").getAsString());
        s.add("thumbnails", thumbnails(c.get("id").getAsString()));
        o.add("snippet", s);
        stats.addProperty("subscriberCount", String.valueOf(c.get("subscribers").getAsInt()));
        o.add("statistics", stats);
        settings.add("showBrowseView", c.get("showBrowseView"));
        if (c.has("featuredChannelsTitle"))
            settings.add("featuredChannelsTitle", c.get("featuredChannelsTitle"));
        settings.add("featuredChannelsUrls", c.get("featuredChannels"));
        branding.add("channel", settings);
        o.add("brandingSettings", branding);
        return o;
    }

    private JsonObject playlist(JsonObject p) {
        JsonObject o = resource("youtube#playlist", p.get("id").getAsString());
        JsonObject s = new JsonObject(), details = new JsonObject();
        s.add("title", p.get("title"));
        s.add("channelId", p.get("channel"));
        JsonObject channel = raw("channels", p.get("channel").getAsString());
        s.add("channelTitle", channel == null ? null : channel.get("title"));
        s.add("thumbnails", thumbnails(p.get("id").getAsString()));
        o.add("snippet", s);
        details.addProperty("itemCount", p.getAsJsonArray("entries").size());
        o.add("contentDetails", details);
        return o;
    }

    private JsonObject entry(String videoId) {
        JsonObject e = new JsonObject();
        e.addProperty("id", "PI" + (++nextId));
        e.addProperty("video", videoId);
        return e;
    }

    private List<JsonObject> videosWhere(String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("videos"))
            if (value == null || value.equals(e.getAsJsonObject().get(field).getAsString()))
                out.add(e.getAsJsonObject());
        return out;
    }

    /** A page of the items; pageToken and nextPageToken are offsets. */
    private static Reply list(Request r, List<JsonObject> items) {
        int offset = r.param("pageToken") == null ? 0 : Integer.parseInt(r.param("pageToken"));
        int limit = intParam(r, "maxResults", 5);
        JsonObject o = new JsonObject(), info = new JsonObject();
        o.addProperty("etag", "list-" + items.hashCode());
        info.addProperty("totalResults", items.size());
        info.addProperty("resultsPerPage", limit);
        o.add("pageInfo", info);
        if (offset + limit < items.size())
            o.addProperty("nextPageToken", String.valueOf(offset + limit));
        o.add("items", slice(items, offset, limit));
        return Reply.json(o);
    }

    private Reply videos(Request r) {
        List<JsonObject> out = new ArrayList<>();
        if (r.param("id") != null) {
            for (String id : r.param("id").split(","))
                if (raw("videos", id) != null)
                    out.add(video(raw("videos", id)));
        } else if ("mostPopular".equals(r.param("chart"))) {
            // The chart is ordered by the catalogue's view counts alone, and any regionCode
            // parameter is ignored. The real mostPopular chart depends on the region, which
            // defaults to the US.
            List<JsonObject> chart = videosWhere("category", r.param("videoCategoryId"));
            chart.sort((a, b) -> b.get("views").getAsInt() - a.get("views").getAsInt());
            for (JsonObject v : chart)
                out.add(video(v));
        } else if (r.param("myRating") != null) {
            if (user(r) == null)
                return unauthorized();
            for (Map.Entry<String, String> e : ratings.entrySet())
                if (e.getValue().equals(r.param("myRating")))
                    out.add(video(raw("videos", e.getKey())));
        } else {
            return fail(400, "No filter selected");
        }
        return list(r, out);
    }

    private Reply getRating(Request r) {
        if (user(r) == null)
            return unauthorized();
        List<JsonObject> out = new ArrayList<>();
        for (String id : String.valueOf(r.param("id")).split(",")) {
            JsonObject o = new JsonObject();
            o.addProperty("videoId", id);
            o.addProperty("rating", ratings.getOrDefault(id, "none"));
            out.add(o);
        }
        return list(r, out);
    }

    private Reply rate(Request r) {
        if (user(r) == null)
            return unauthorized();
        if (raw("videos", String.valueOf(r.param("id"))) == null)
            return fail(404, "Video not found");
        if (!Arrays.asList("like", "dislike", "none").contains(r.param("rating")))
            return fail(400, "Invalid rating");
        ratings.put(r.param("id"), r.param("rating"));
        return Reply.json(204, "");
    }

    private Reply channels(Request r) {
        List<JsonObject> out = new ArrayList<>();
        if (r.param("id") != null) {
            for (String id : r.param("id").split(","))
                if (raw("channels", id) != null)
                    out.add(channel(raw("channels", id)));
        } else if (r.param("mine") != null) {
            JsonObject u = user(r);
            if (u == null)
                return unauthorized();
            out.add(channel(raw("channels", u.get("channel").getAsString())));
        } else if (r.param("categoryId") != null) {
            for (JsonElement e : catalogue.getAsJsonArray("channels"))
                if (r.param("categoryId").equals(String.valueOf(e.getAsJsonObject().get("guideCategory").isJsonNull() ? null : e.getAsJsonObject().get("guideCategory").getAsString())))
                    out.add(channel(e.getAsJsonObject()));
        } else {
            return fail(400, "No filter selected");
        }
        return list(r, out);
    }

    private Reply sections(Request r) {
        JsonObject c = raw("channels", String.valueOf(r.param("channelId")));
        if (c == null)
            return fail(404, "Channel not found");
        String etag = "sections-" + c.get("id").getAsString();
        if (etag.equals(r.header("If-None-Match")))
            return Reply.json(304, "");
        List<JsonObject> out = new ArrayList<>();
        int position = 0;
        for (JsonElement e : c.getAsJsonArray("sections")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject o = resource("youtube#channelSection", s.get("id").getAsString());
            JsonObject snippet = new JsonObject(), details = new JsonObject();
            snippet.add("type", s.get("type"));
            snippet.add("title", s.get("title"));
            snippet.add("channelId", c.get("id"));
            snippet.addProperty("position", position++);
            o.add("snippet", snippet);
            if (s.has("playlists")) details.add("playlists", s.get("playlists"));
            if (s.has("channels")) details.add("channels", s.get("channels"));
            o.add("contentDetails", details);
            out.add(o);
        }
        Reply reply = list(r, out);
        JsonObject body = JsonParser.parseString(new String(reply.body)).getAsJsonObject();
        body.addProperty("etag", etag);
        return Reply.json(body);
    }

    private Reply playlists(Request r) {
        List<JsonObject> out = new ArrayList<>();
        String channel = r.param("channelId");
        if (r.param("mine") != null) {
            JsonObject u = user(r);
            if (u == null)
                return unauthorized();
            channel = u.get("channel").getAsString();
        }
        List<String> ids = r.param("id") == null ? null : Arrays.asList(r.param("id").split(","));
        if (channel == null && ids == null)
            return fail(400, "No filter selected");
        for (JsonObject p : playlists.values())
            if ((ids != null && ids.contains(p.get("id").getAsString())) || p.get("channel").getAsString().equals(channel))
                out.add(playlist(p));
        return list(r, out);
    }

    private JsonObject ownPlaylist(Request r, String id) {
        JsonObject u = user(r);
        JsonObject p = id == null ? null : playlists.get(id);
        return u != null && p != null && p.get("channel").getAsString().equals(u.get("channel").getAsString()) ? p : null;
    }

    private Reply insertPlaylist(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        JsonObject snippet = body.getAsJsonObject("snippet");
        if (snippet == null || !snippet.has("title"))
            return fail(400, "Playlist title is required");
        JsonObject p = new JsonObject();
        p.addProperty("id", "PLown" + (++nextId));
        p.add("title", snippet.get("title"));
        p.add("channel", u.get("channel"));
        p.add("entries", new JsonArray());
        playlists.put(p.get("id").getAsString(), p);
        return Reply.json(playlist(p));
    }

    private Reply deletePlaylist(Request r) {
        if (ownPlaylist(r, r.param("id")) == null)
            return user(r) == null ? unauthorized() : fail(403, "Forbidden");
        playlists.remove(r.param("id"));
        return Reply.json(204, "");
    }

    private JsonObject itemJson(JsonObject p, int position) {
        JsonObject e = p.getAsJsonArray("entries").get(position).getAsJsonObject();
        JsonObject v = raw("videos", e.get("video").getAsString());
        JsonObject o = resource("youtube#playlistItem", e.get("id").getAsString());
        JsonObject s = videoSnippet(v), resourceId = new JsonObject();
        s.add("playlistId", p.get("id"));
        s.addProperty("position", position);
        resourceId.addProperty("kind", "youtube#video");
        resourceId.add("videoId", v.get("id"));
        s.add("resourceId", resourceId);
        o.add("snippet", s);
        return o;
    }

    private Reply playlistItems(Request r) {
        List<JsonObject> out = new ArrayList<>();
        String id = r.param("playlistId");
        if (id != null && id.startsWith("UU") && raw("channels", "UC" + id.substring(2)) != null) {
            // a channel's uploads playlist: its videos, newest first
            JsonObject uploads = new JsonObject();
            JsonArray entries = new JsonArray();
            List<JsonObject> videos = videosWhere("channel", "UC" + id.substring(2));
            videos.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
            for (JsonObject v : videos) {
                JsonObject e = new JsonObject();
                e.addProperty("id", "PI" + id + "-" + v.get("id").getAsString());
                e.add("video", v.get("id"));
                entries.add(e);
            }
            uploads.addProperty("id", id);
            uploads.add("entries", entries);
            for (int i = 0; i < entries.size(); i++)
                out.add(itemJson(uploads, i));
            return list(r, out);
        }
        for (JsonObject p : playlists.values()) {
            JsonArray entries = p.getAsJsonArray("entries");
            for (int i = 0; i < entries.size(); i++)
                if (p.get("id").getAsString().equals(r.param("playlistId"))
                        || entries.get(i).getAsJsonObject().get("id").getAsString().equals(r.param("id")))
                    out.add(itemJson(p, i));
        }
        if (r.param("playlistId") != null && !playlists.containsKey(r.param("playlistId")))
            return fail(404, "Playlist not found");
        return list(r, out);
    }

    /** Inserts a video into the user's playlist, or moves an entry in it, at snippet.position. */
    private Reply changeItem(Request r, boolean insert) {
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        JsonObject snippet = body.getAsJsonObject("snippet");
        JsonObject p = ownPlaylist(r, snippet == null || !snippet.has("playlistId") ? null : snippet.get("playlistId").getAsString());
        if (p == null)
            return user(r) == null ? unauthorized() : fail(403, "Forbidden");
        JsonArray entries = p.getAsJsonArray("entries");
        List<JsonElement> list = new ArrayList<>();
        entries.forEach(list::add);
        JsonElement moved;
        if (insert) {
            String videoId = snippet.getAsJsonObject("resourceId").get("videoId").getAsString();
            if (raw("videos", videoId) == null)
                return fail(404, "Video not found");
            moved = entry(videoId);
        } else {
            moved = null;
            for (JsonElement e : list)
                if (e.getAsJsonObject().get("id").getAsString().equals(body.get("id").getAsString()))
                    moved = e;
            if (moved == null)
                return fail(404, "Playlist item not found");
            list.remove(moved);
        }
        int at = snippet.has("position") ? Math.min(Math.max(snippet.get("position").getAsInt(), 0), list.size()) : list.size();
        list.add(at, moved);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        p.add("entries", out);
        return Reply.json(itemJson(p, at));
    }

    private Reply deleteItem(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        for (JsonObject p : playlists.values()) {
            JsonArray entries = p.getAsJsonArray("entries");
            for (int i = 0; i < entries.size(); i++)
                if (entries.get(i).getAsJsonObject().get("id").getAsString().equals(r.param("id"))) {
                    if (ownPlaylist(r, p.get("id").getAsString()) == null)
                        return fail(403, "Forbidden");
                    entries.remove(i);
                    return Reply.json(204, "");
                }
        }
        return fail(404, "Playlist item not found");
    }

    private LinkedHashSet<String> subscribed(JsonObject u) {
        return subscriptions.computeIfAbsent(u.get("token").getAsString(), k -> new LinkedHashSet<>());
    }

    private JsonObject subscription(String channelId) {
        JsonObject c = raw("channels", channelId);
        JsonObject o = resource("youtube#subscription", "SUB" + channelId);
        JsonObject s = new JsonObject(), resourceId = new JsonObject();
        s.add("title", c.get("title"));
        s.addProperty("description", "Channel of " + c.get("title").getAsString());
        s.add("thumbnails", thumbnails(channelId));
        resourceId.addProperty("kind", "youtube#channel");
        resourceId.addProperty("channelId", channelId);
        s.add("resourceId", resourceId);
        o.add("snippet", s);
        return o;
    }

    /**
     * Any query parameters are ignored, and every call lists the signed-in user's own
     * subscriptions in the order they were added. The real subscriptions.list needs one filter,
     * such as mine, channelId or id, and answers according to it.
     */
    private Reply subscriptions(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        List<JsonObject> out = new ArrayList<>();
        for (String channelId : subscribed(u))
            out.add(subscription(channelId));
        return list(r, out);
    }

    private Reply subscribe(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String channelId = body.getAsJsonObject("snippet").getAsJsonObject("resourceId").get("channelId").getAsString();
        if (raw("channels", channelId) == null)
            return fail(404, "Channel not found");
        if (!subscribed(u).add(channelId))
            return fail(400, "Subscription already exists");
        return Reply.json(subscription(channelId));
    }

    private Reply unsubscribe(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        String id = String.valueOf(r.param("id"));
        return id.startsWith("SUB") && subscribed(u).remove(id.substring(3)) ? Reply.json(204, "") : fail(404, "Subscription not found");
    }

    private Reply activities(Request r) {
        String after = r.param("publishedAfter");
        List<JsonObject> out = new ArrayList<>();
        // When channelId is absent, videosWhere gets null and every catalogue video is reported.
        // The real activities.list requires channelId, mine or home. Activities here are always of
        // type upload; the real API also reports likes, playlist items and other kinds.
        for (JsonObject v : videosWhere("channel", r.param("channelId"))) {
            if (after != null && v.get("publishedAt").getAsString().compareTo(after) <= 0)
                continue;
            JsonObject o = resource("youtube#activity", "ACT" + v.get("id").getAsString());
            JsonObject s = videoSnippet(v), details = new JsonObject(), upload = new JsonObject();
            s.addProperty("type", "upload");
            o.add("snippet", s);
            upload.add("videoId", v.get("id"));
            details.add("upload", upload);
            o.add("contentDetails", details);
            out.add(o);
        }
        out.sort((a, b) -> b.getAsJsonObject("snippet").get("publishedAt").getAsString()
                .compareTo(a.getAsJsonObject("snippet").get("publishedAt").getAsString()));
        return list(r, out);
    }

    private Reply search(Request r) {
        // When type is missing, String.valueOf turns it into "null" and the call fails with 400.
        // The real search defaults to mixing videos, channels and playlists, and it also accepts a
        // comma-separated list of types, which this switch rejects.
        String q = r.param("q"), type = String.valueOf(r.param("type"));
        List<JsonObject> out = new ArrayList<>();
        switch (type) {
            case "video":
                List<JsonObject> videos = new ArrayList<>();
                for (JsonObject v : videosWhere("channel", r.param("channelId")))
                    if (matches(v, "title", q) && (r.param("topicId") == null || r.param("topicId").equals(v.get("topic").getAsString())))
                        videos.add(v);
                if ("date".equals(r.param("order")))
                    videos.sort((a, b) -> b.get("publishedAt").getAsString().compareTo(a.get("publishedAt").getAsString()));
                for (JsonObject v : videos)
                    out.add(hit("youtube#video", "videoId", v.get("id").getAsString(), videoSnippet(v)));
                break;
            case "channel":
                for (JsonElement e : catalogue.getAsJsonArray("channels")) {
                    JsonObject c = e.getAsJsonObject();
                    if (matches(c, "title", q)) {
                        JsonObject s = channel(c).getAsJsonObject("snippet");
                        s.add("channelId", c.get("id"));
                        s.add("channelTitle", c.get("title"));
                        out.add(hit("youtube#channel", "channelId", c.get("id").getAsString(), s));
                    }
                }
                break;
            case "playlist":
                for (JsonObject p : playlists.values())
                    if (matches(p, "title", q))
                        out.add(hit("youtube#playlist", "playlistId", p.get("id").getAsString(), playlist(p).getAsJsonObject("snippet")));
                break;
            default:
                return fail(400, "Invalid type");
        }
        return list(r, out);
    }

    private static JsonObject hit(String kind, String idField, String id, JsonObject snippet) {
        JsonObject o = new JsonObject(), resourceId = new JsonObject();
        o.addProperty("kind", "youtube#searchResult");
        o.addProperty("etag", "hit-" + id);
        resourceId.addProperty("kind", kind);
        resourceId.addProperty(idField, id);
        o.add("id", resourceId);
        o.add("snippet", snippet);
        return o;
    }
}
