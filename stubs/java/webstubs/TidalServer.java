/*
 * Stand-in for the Tidal web API (api.tidal.com/v1) and its image and media hosts: a small working
 * server over stubs/data/tidal/catalogue.json. Logins are checked against the catalogue's users;
 * sessions, favourites and the users' own playlists are kept while it runs; search filters titles
 * and names by the query; stream urls point at tones and a video playlist that it serves itself.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TidalServer extends StubServer {

    private static final String[] KINDS = {"albums", "artists", "tracks", "videos", "playlists"};

    /** sessionId to user */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** userId + kind to the favourite ids, in the order they were added */
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<>();
    /** uuid to playlist; the catalogue's and those the users made */
    private final Map<String, JsonObject> playlists = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();

    public TidalServer() {
        super("tidal");
        for (JsonElement e : catalogue.getAsJsonArray("playlists"))
            playlists.put(e.getAsJsonObject().get("uuid").getAsString(), e.getAsJsonObject().deepCopy());

        route("POST", "login/username", this::login);
        route("GET", "sessions", r -> Reply.json(session(user(r), sessionOf(r))));
        route("POST", "logout", r -> { sessions.remove(r.header("X-Tidal-SessionId")); return Reply.json(204, ""); });
        // Only checks that the user exists in the catalogue and sends nothing, where Tidal starts
        // a password reset for the account.
        route("POST", "users/([^/]+)/recoverpassword", r ->
                find(catalogue.getAsJsonArray("users"), "username", r.group(0)) == null
                        ? Reply.json(404, error(404, "unknown user")) : Reply.json(204, ""));
        route("GET", "users/([^/]+)/subscription", this::subscription);
        route("GET", "users/([^/]+)/favorites/ids", this::favouriteIds);
        route("GET", "users/([^/]+)/favorites/(albums|artists|tracks|videos|playlists)", this::favourites);
        route("POST", "users/([^/]+)/favorites/(albums|artists|tracks|videos|playlists)", this::addFavourite);
        route("DELETE", "users/([^/]+)/favorites/(albums|artists|tracks|videos|playlists)/([^/]+)", this::removeFavourite);
        route("GET", "users/([^/]+)/playlists", this::myPlaylists);
        route("POST", "users/([^/]+)/playlists", this::addPlaylist);
        route("GET", "playlists/([^/]+)", r -> playlist(r.group(0)) == null ? notFound() : Reply.json(playlistJson(playlist(r.group(0)))));
        route("POST", "playlists/([^/]+)", this::updatePlaylist);
        route("DELETE", "playlists/([^/]+)", this::deletePlaylist);
        route("GET", "playlists/([^/]+)/items", this::playlistItems);
        route("POST", "playlists/([^/]+)/items", this::addItems);
        route("POST", "playlists/([^/]+)/items/([^/]+)", this::moveItems);
        route("DELETE", "playlists/([^/]+)/items/([^/]+)", this::deleteItems);
        route("GET", "search", this::search);
        route("GET", "(genres|moods|featured)", r -> Reply.json(folders(r.group(0))));
        route("GET", "(genres|moods|featured|rising)/([^/]+)/(albums|tracks|videos|playlists)", this::byFolder);
        route("GET", "artists/([^/]+)/bio", r -> biography(entity("artists", r.group(0)), "bio"));
        route("GET", "albums/([^/]+)/review", r -> biography(entity("albums", r.group(0)), "review"));
        route("GET", "artists/([^/]+)/albums", r -> page(r, select("albums", "artist", r.group(0))));
        route("GET", "artists/([^/]+)/toptracks", r -> page(r, tracksOfArtist(r.group(0))));
        route("GET", "artists/([^/]+)/related", this::related);
        route("GET", "albums/([^/]+)/tracks", r -> page(r, select("tracks", "album", r.group(0))));
        route("GET", "albums/([^/]+)/similar", this::similarAlbums);
        route("GET", "(tracks|videos)/([^/]+)/recommendations", this::recommendations);
        route("GET", "tracks/([^/]+)/urlpostpaywall", this::trackStream);
        route("GET", "videos/([^/]+)/streamurl", this::videoStream);
        // Answers every image path ending in .jpg with a generated one-colour PNG and an image/png
        // type, unlike Tidal's image host, which serves the actual JPEG artwork.
        route("GET", "images/(.+)\\.jpg", r -> Reply.bytes("image/png", picture(r.group(0))));
        // Serves a generated two-second WAV tone for any numeric track id, where Tidal streams the
        // recorded track itself.
        route("GET", "media/track/([0-9]+)\\.wav", r -> Reply.bytes("audio/wav", tone(r.group(0), 2)));
        route("GET", "media/video/([0-9]+)\\.m3u8", this::videoPlaylist);
        // Each video segment is WAV tone bytes sent under an MPEG-TS content type, not actual
        // video as Tidal's media hosts serve.
        route("GET", "media/video/([0-9]+)/([0-9]+)\\.ts", r -> Reply.bytes("video/mp2t", tone(r.group(0), 1)));
    }

    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        // The subStatus is derived from the HTTP status, where Tidal sends its own sub-codes.
        o.addProperty("subStatus", status * 10);
        o.addProperty("userMessage", message);
        return o;
    }

    private Reply notFound() {
        return Reply.json(404, error(404, "not found"));
    }

    private Reply unauthorized() {
        return Reply.json(401, error(401, "session not valid"));
    }

    private Reply login(Request r) {
        JsonObject user = find(catalogue.getAsJsonArray("users"), "username", String.valueOf(r.param("username")));
        if (user == null || !user.get("password").getAsString().equals(r.param("password")))
            return Reply.json(401, error(401, "Username or password is wrong"));
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        return Reply.json(session(user, sessionId));
    }

    private static JsonObject session(JsonObject user, String sessionId) {
        JsonObject o = new JsonObject();
        o.addProperty("sessionId", sessionId);
        o.add("userId", user.get("userId"));
        o.add("countryCode", user.get("countryCode"));
        return o;
    }

    private static String sessionOf(Request r) {
        return r.header("X-Tidal-SessionId");
    }

    private JsonObject user(Request r) {
        String session = sessionOf(r);
        return session == null ? null : sessions.get(session);
    }

    /** The session's user when it is the one named in the path, else null. */
    private JsonObject owner(Request r) {
        JsonObject user = user(r);
        return user != null && user.get("userId").getAsString().equals(r.group(0)) ? user : null;
    }

    private Reply subscription(Request r) {
        JsonObject user = owner(r);
        if (user == null)
            return unauthorized();
        JsonObject o = new JsonObject();
        o.add("status", user.get("status"));
        o.add("highestSoundQuality", user.get("highestSoundQuality"));
        return Reply.json(o);
    }

    private LinkedHashSet<String> favouriteSet(String userId, String kind) {
        return favourites.computeIfAbsent(userId + "/" + kind, k -> new LinkedHashSet<>());
    }

    private Reply favouriteIds(Request r) {
        if (owner(r) == null)
            return unauthorized();
        JsonObject o = new JsonObject();
        String[] keys = {"ALBUM", "ARTIST", "TRACK", "VIDEO", "PLAYLIST"};
        for (int i = 0; i < KINDS.length; i++)
            o.add(keys[i], GSON.toJsonTree(favouriteSet(r.group(0), KINDS[i])));
        return Reply.json(o);
    }

    private Reply favourites(Request r) {
        if (owner(r) == null)
            return unauthorized();
        String kind = r.group(1);
        List<JsonObject> items = new ArrayList<>();
        for (String id : favouriteSet(r.group(0), kind)) {
            JsonObject item = kind.equals("playlists") ? playlistJson(playlist(id)) : entity(kind, id);
            if (item == null)
                continue;
            JsonObject fav = new JsonObject();
            // Every favourite carries the same fixed created time, where Tidal reports when the
            // item was added.
            fav.addProperty("created", "2024-01-01T00:00:00.000+0000");
            fav.add("item", item);
            items.add(fav);
        }
        // Favourites are always sorted by title or name, ignoring any order parameter the request
        // carries, unlike Tidal, which lets the client choose the order.
        items.sort((a, b) -> label(a.getAsJsonObject("item")).compareToIgnoreCase(label(b.getAsJsonObject("item"))));
        return page(r, items);
    }

    private static String label(JsonObject item) {
        return item.has("title") ? item.get("title").getAsString() : item.get("name").getAsString();
    }

    private Reply addFavourite(Request r) {
        if (owner(r) == null)
            return unauthorized();
        String kind = r.group(1);
        String field = kind.equals("playlists") ? "uuids" : kind.substring(0, kind.length() - 1) + "Ids";
        String ids = r.param(field);
        if (ids == null)
            return Reply.json(400, error(400, "missing " + field));
        for (String id : ids.split(",")) {
            if (kind.equals("playlists") ? playlist(id) == null : entity(kind, id) == null)
                return notFound();
            favouriteSet(r.group(0), kind).add(id);
        }
        return Reply.json(200, "");
    }

    private Reply removeFavourite(Request r) {
        if (owner(r) == null)
            return unauthorized();
        return favouriteSet(r.group(0), r.group(1)).remove(r.group(2)) ? Reply.json(200, "") : notFound();
    }

    private JsonObject playlist(String uuid) {
        return playlists.get(uuid);
    }

    private JsonObject playlistJson(JsonObject p) {
        if (p == null)
            return null;
        JsonObject o = new JsonObject();
        o.add("uuid", p.get("uuid"));
        o.add("title", p.get("title"));
        o.add("description", p.get("description"));
        int tracks = 0, videos = 0, duration = 0;
        for (JsonElement id : p.getAsJsonArray("items")) {
            JsonObject item = entity("tracks", id.getAsString());
            if (item != null) tracks++;
            else videos++;
            duration += (item != null ? item : entity("videos", id.getAsString())).get("duration").getAsInt();
        }
        o.addProperty("duration", duration);
        o.addProperty("numberOfTracks", tracks);
        o.addProperty("numberOfVideos", videos);
        o.addProperty("type", p.has("owner") ? "USER" : "EDITORIAL");
        o.addProperty("image", p.get("uuid").getAsString());
        return o;
    }

    private Reply myPlaylists(Request r) {
        if (owner(r) == null)
            return unauthorized();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject p : playlists.values())
            if (p.has("owner") && p.get("owner").getAsString().equals(r.group(0)))
                mine.add(playlistJson(p));
        mine.sort((a, b) -> label(a).compareToIgnoreCase(label(b)));
        return page(r, mine);
    }

    private Reply addPlaylist(Request r) {
        if (owner(r) == null)
            return unauthorized();
        if (r.param("title") == null || r.param("title").isEmpty())
            return Reply.json(400, error(400, "a title is needed"));
        JsonObject p = new JsonObject();
        p.addProperty("uuid", UUID.randomUUID().toString());
        p.addProperty("title", r.param("title"));
        p.addProperty("description", r.param("description"));
        p.addProperty("owner", r.group(0));
        p.add("items", new JsonArray());
        playlists.put(p.get("uuid").getAsString(), p);
        return Reply.json(201, playlistJson(p));
    }

    /** The user's own playlist named in the path, or null. */
    private JsonObject ownPlaylist(Request r) {
        JsonObject user = user(r);
        JsonObject p = playlist(r.group(0));
        return user != null && p != null && p.has("owner") && p.get("owner").getAsString().equals(user.get("userId").getAsString()) ? p : null;
    }

    private Reply updatePlaylist(Request r) {
        JsonObject p = ownPlaylist(r);
        if (p == null)
            return unauthorized();
        if (r.param("title") != null)
            p.addProperty("title", r.param("title"));
        if (r.param("description") != null)
            p.addProperty("description", r.param("description"));
        return Reply.json(playlistJson(p));
    }

    private Reply deletePlaylist(Request r) {
        if (ownPlaylist(r) == null)
            return unauthorized();
        playlists.remove(r.group(0));
        return Reply.json(204, "");
    }

    private String etag(String uuid) {
        return "\"" + versions.getOrDefault(uuid, 0) + "\"";
    }

    private Reply playlistItems(Request r) {
        JsonObject p = playlist(r.group(0));
        if (p == null)
            return notFound();
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement id : p.getAsJsonArray("items")) {
            JsonObject track = entity("tracks", id.getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("type", track != null ? "track" : "video");
            item.add("item", track != null ? track : entity("videos", id.getAsString()));
            items.add(item);
        }
        return page(r, items).header("ETag", etag(r.group(0)));
    }

    /** An edit of the user's own playlist, allowed only with the playlist's current ETag. */
    private Reply edit(Request r, java.util.function.Consumer<List<String>> change) {
        JsonObject p = ownPlaylist(r);
        if (p == null)
            return unauthorized();
        if (!etag(r.group(0)).equals(r.header("If-None-Match")))
            return Reply.json(412, error(412, "playlist was changed"));
        List<String> ids = new ArrayList<>();
        for (JsonElement id : p.getAsJsonArray("items"))
            ids.add(id.getAsString());
        change.accept(ids);
        JsonArray items = new JsonArray();
        for (String id : ids)
            items.add(Integer.valueOf(id));
        p.add("items", items);
        versions.merge(r.group(0), 1, Integer::sum);
        return Reply.json(200, "").header("ETag", etag(r.group(0)));
    }

    private static List<Integer> indices(String list) {
        List<Integer> out = new ArrayList<>();
        for (String s : list.split(","))
            out.add(Integer.parseInt(s.trim()));
        out.sort(null);
        return out;
    }

    private Reply addItems(Request r) {
        for (String id : String.valueOf(r.param("itemIds")).split(","))
            if (entity("tracks", id) == null && entity("videos", id) == null)
                return notFound();
        return edit(r, ids -> {
            String to = r.param("toIndex");
            int at = to != null && to.matches("[0-9]+") ? Math.min(Integer.parseInt(to), ids.size()) : ids.size();
            for (String id : r.param("itemIds").split(","))
                ids.add(at++, id);
        });
    }

    private Reply moveItems(Request r) {
        return edit(r, ids -> {
            List<String> moved = new ArrayList<>();
            List<Integer> from = indices(r.group(1));
            for (int i = from.size() - 1; i >= 0; i--)
                moved.add(0, ids.remove((int) from.get(i)));
            int to = Integer.parseInt(r.param("toIndex"));
            for (int i : from)
                if (i < to) to--;
            ids.addAll(Math.min(Math.max(to, 0), ids.size()), moved);
        });
    }

    private Reply deleteItems(Request r) {
        return edit(r, ids -> {
            List<Integer> from = indices(r.group(1));
            for (int i = from.size() - 1; i >= 0; i--)
                ids.remove((int) from.get(i));
        });
    }

    private Reply search(Request r) {
        String query = r.param("query");
        String types = String.valueOf(r.param("types")).toLowerCase();
        JsonObject result = new JsonObject();
        for (String kind : KINDS) {
            if (!types.contains(kind))
                continue;
            List<JsonObject> hits = new ArrayList<>();
            if (kind.equals("playlists")) {
                for (JsonObject p : playlists.values())
                    if (!p.has("owner") && matches(p, "title", query))
                        hits.add(playlistJson(p));
            } else {
                for (JsonElement e : catalogue.getAsJsonArray(kind))
                    if (matches(e.getAsJsonObject(), kind.equals("artists") ? "name" : "title", query))
                        hits.add(entity(kind, e.getAsJsonObject().get("id").getAsString()));
            }
            result.add(kind, pageJson(r, hits));
        }
        return Reply.json(result);
    }

    private JsonArray folders(String group) {
        JsonArray out = new JsonArray();
        for (JsonElement e : catalogue.getAsJsonArray(group)) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            String field = group.equals("genres") ? "genre" : group.equals("moods") ? "mood" : "featured";
            String path = f.get("path").getAsString();
            f.addProperty("hasAlbums", !select("albums", field, path).isEmpty());
            f.addProperty("hasTracks", !tracksOf(field, path).isEmpty());
            f.addProperty("hasVideos", !select("videos", field, path).isEmpty());
            f.addProperty("hasPlaylists", playlistsOf(field, path).size() > 0);
            // Artists are never offered under a folder here, whatever the catalogue holds.
            f.addProperty("hasArtists", false);
            out.add(f);
        }
        return out;
    }

    private Reply byFolder(Request r) {
        String group = r.group(0);
        String field = group.equals("genres") ? "genre" : group.equals("moods") ? "mood" : "featured";
        String path = group.equals("rising") ? "rising" : r.group(1);
        switch (r.group(2)) {
            case "albums": return page(r, select("albums", field, path));
            case "tracks": return page(r, tracksOf(field, path));
            case "videos": return page(r, select("videos", field, path));
            default: return page(r, playlistsOf(field, path));
        }
    }

    private List<JsonObject> playlistsOf(String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : playlists.values())
            if (p.has(field) && p.get(field).getAsString().equals(value))
                out.add(playlistJson(p));
        return out;
    }

    /** The tracks of the albums whose field has the value. */
    private List<JsonObject> tracksOf(String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject album : select("albums", field, value))
            out.addAll(select("tracks", "album", album.get("id").getAsString()));
        return out;
    }

    private List<JsonObject> tracksOfArtist(String artistId) {
        return tracksOf("artist", artistId);
    }

    private Reply related(Request r) {
        JsonObject artist = raw("artists", r.group(0));
        if (artist == null)
            return notFound();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : artist.getAsJsonArray("related"))
            out.add(entity("artists", id.getAsString()));
        return page(r, out);
    }

    private Reply similarAlbums(Request r) {
        JsonObject album = raw("albums", r.group(0));
        if (album == null)
            return notFound();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject other : select("albums", "genre", album.get("genre").getAsString()))
            if (!other.get("id").equals(album.get("id")))
                out.add(other);
        return page(r, out);
    }

    private Reply recommendations(Request r) {
        if (user(r) == null)
            return unauthorized();
        String kind = r.group(0);
        JsonObject item = entity(kind, r.group(1));
        if (item == null)
            return notFound();
        String artistId = item.getAsJsonObject("artist").get("id").getAsString();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject other : kind.equals("tracks") ? tracksOfArtist(artistId) : select("videos", "artist", artistId))
            if (!other.get("id").equals(item.get("id")))
                out.add(other);
        return page(r, out);
    }

    private Reply biography(JsonObject item, String field) {
        if (item == null)
            return notFound();
        JsonObject raw = raw(item.has("name") ? "artists" : "albums", item.get("id").getAsString());
        JsonObject o = new JsonObject();
        // The source is a fixed word, and text and summary carry the same catalogue text.
        o.addProperty("source", "stub");
        o.add("text", raw.get(field));
        o.add("summary", raw.get(field));
        return Reply.json(o);
    }

    private Reply trackStream(Request r) {
        if (user(r) == null)
            return unauthorized();
        JsonObject track = entity("tracks", r.group(0));
        if (track == null)
            return notFound();
        JsonObject o = new JsonObject();
        o.add("trackId", track.get("id"));
        // Echoes the quality the client asked for and always names WAV, where Tidal answers with
        // the quality and codec it actually grants.
        o.addProperty("audioQuality", r.param("audioquality"));
        o.addProperty("codec", "WAV");
        o.addProperty("assetPresentation", "FULL");
        JsonArray urls = new JsonArray();
        urls.add(url() + "media/track/" + r.group(0) + ".wav");
        o.add("urls", urls);
        return Reply.json(o);
    }

    private Reply videoStream(Request r) {
        if (user(r) == null)
            return unauthorized();
        if (entity("videos", r.group(0)) == null)
            return notFound();
        JsonObject o = new JsonObject();
        o.addProperty("url", url() + "media/video/" + r.group(0) + ".m3u8");
        o.addProperty("videoQuality", r.param("videoQuality"));
        return Reply.json(o);
    }

    private Reply videoPlaylist(Request r) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        // Always offers the same two variants with fixed bandwidths and sizes, whatever the video,
        // unlike Tidal's playlists, which list the renditions each video has.
        int[][] sizes = {{640, 360}, {1280, 720}};
        for (int i = 0; i < sizes.length; i++)
            b.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(800000 * (i + 1))
                    .append(",RESOLUTION=").append(sizes[i][0]).append('x').append(sizes[i][1]).append('\n')
                    .append(url()).append("media/video/").append(r.group(0)).append('/').append(sizes[i][1]).append(".ts\n");
        return Reply.bytes("application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    // the catalogue as the API shows it

    private JsonObject raw(String kind, String id) {
        for (JsonElement e : catalogue.getAsJsonArray(kind))
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    /** An album, artist, track or video with its artist and album filled in, or null. */
    private JsonObject entity(String kind, String id) {
        JsonObject raw = raw(kind, id);
        if (raw == null)
            return null;
        JsonObject o = new JsonObject();
        o.add("id", raw.get("id"));
        switch (kind) {
            case "artists":
                o.add("name", raw.get("name"));
                o.addProperty("picture", "artist-" + id);
                return o;
            case "albums":
                o.add("title", raw.get("title"));
                o.add("releaseDate", raw.get("releaseDate"));
                o.addProperty("cover", "album-" + id);
                withArtist(o, raw.get("artist").getAsString());
                List<JsonObject> tracks = select("tracks", "album", id);
                o.addProperty("numberOfTracks", tracks.size());
                // Volume, explicit flag and streaming flags are fixed for every album rather than
                // taken per album as Tidal reports them.
                o.addProperty("numberOfVolumes", 1);
                o.addProperty("duration", totalDuration(tracks));
                o.addProperty("explicit", false);
                o.addProperty("allowStreaming", true);
                o.addProperty("streamReady", true);
                return o;
            case "tracks":
                JsonObject album = raw("albums", raw.get("album").getAsString());
                o.add("title", raw.get("title"));
                o.add("duration", raw.get("duration"));
                o.add("trackNumber", raw.get("trackNumber"));
                o.addProperty("volumeNumber", 1);
                // Every track is reported as lossless and not explicit, unlike Tidal, which gives
                // each track its own quality and flag.
                o.addProperty("audioQuality", "LOSSLESS");
                o.addProperty("explicit", false);
                withArtist(o, album.get("artist").getAsString());
                JsonObject a = new JsonObject();
                a.add("id", album.get("id"));
                a.add("title", album.get("title"));
                a.addProperty("cover", "album-" + album.get("id").getAsString());
                o.add("album", a);
                o.addProperty("allowStreaming", true);
                o.addProperty("streamReady", true);
                return o;
            default:
                o.add("title", raw.get("title"));
                o.add("duration", raw.get("duration"));
                o.addProperty("imageId", "video-" + id);
                o.addProperty("type", "Music Video");
                o.addProperty("explicit", false);
                o.addProperty("volumeNumber", 1);
                o.addProperty("trackNumber", 1);
                // Every video gets the same fixed release date, type and track number, rather than
                // its own as in Tidal.
                o.addProperty("releaseDate", "2020-01-01");
                withArtist(o, raw.get("artist").getAsString());
                o.addProperty("allowStreaming", true);
                o.addProperty("streamReady", true);
                return o;
        }
    }

    private void withArtist(JsonObject o, String artistId) {
        JsonObject artist = entity("artists", artistId);
        JsonArray artists = new JsonArray();
        artists.add(artist);
        o.add("artist", artist);
        o.add("artists", artists);
    }

    private static int totalDuration(List<JsonObject> items) {
        int total = 0;
        for (JsonObject item : items)
            total += item.get("duration").getAsInt();
        return total;
    }

    /** The entities of a kind whose field (in the catalogue) has the value. */
    private List<JsonObject> select(String kind, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray(kind)) {
            JsonObject raw = e.getAsJsonObject();
            if (raw.has(field) && raw.get(field).getAsString().equals(value))
                out.add(entity(kind, raw.get("id").getAsString()));
        }
        return out;
    }

    private JsonObject pageJson(Request r, List<JsonObject> items) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 50);
        JsonObject page = new JsonObject();
        page.addProperty("offset", offset);
        page.addProperty("limit", limit);
        page.addProperty("totalNumberOfItems", items.size());
        page.add("items", slice(items, offset, limit));
        return page;
    }

    private Reply page(Request r, List<JsonObject> items) {
        return Reply.json(pageJson(r, items));
    }
}
