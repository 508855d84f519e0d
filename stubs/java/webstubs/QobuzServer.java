/*
 * Stand-in for the Qobuz web API (www.qobuz.com/api.json/0.2): a small working server over
 * stubs/data/qobuz/catalogue.json. Logins are checked against the catalogue's users (the client
 * sends the password's MD5); tokens, favourites, subscribed and own playlists are kept while it
 * runs; searches filter by the query; file urls point at tones that it serves itself.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Catalogue records hold only the ids of linked items, and artistJson, albumJson and trackJson
 * expand them into the nested objects the handlers return; search, list and favourite routes pass
 * whole lists through page for offset and limit. Calls that need a user must carry the
 * X-User-Auth-Token header that a login handed out, and favourites and playlist subscriptions are
 * kept as id sets keyed by user id and kind. Playlists start as copies of the catalogue's, with
 * each track entry given the next running playlist_track_id, and user-made ones carry an owner,
 * the only user allowed to edit them.
 */
public class QobuzServer extends StubServer {

    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, LinkedHashSet<String>> favourites = new HashMap<>();
    /** id to playlist: the catalogue's and those the users made */
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    private int nextPlaylistTrackId = 1;

    public QobuzServer() {
        super("qobuz");
        for (JsonElement e : catalogue.getAsJsonArray("playlists")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.add("entries", entries(p.getAsJsonArray("tracks")));
            playlists.put(p.get("id").getAsString(), p);
        }
        route("GET", "user/login", this::login);
        route("GET", "genre/list", r -> {
            JsonObject genres = new JsonObject();
            genres.add("items", catalogue.getAsJsonArray("genres"));
            return wrap("genres", genres);
        });
        route("GET", "artist/search", r -> wrap("artists", page(r, filter("artists", "name", r.param("query")))));
        route("GET", "artist/get", this::artist);
        route("GET", "artist/getSimilarArtists", this::similarArtists);
        route("GET", "album/search", r -> wrap("albums", page(r, filter("albums", "title", r.param("query")))));
        route("GET", "album/get", this::album);
        route("GET", "album/getFeatured", r -> wrap("albums", page(r, featuredAlbums(r))));
        route("GET", "collection/getAlbums", r -> collection(r, "albums"));
        route("GET", "collection/getTracks", r -> collection(r, "tracks"));
        route("GET", "favorite/getUserFavorites", this::userFavourites);
        route("GET", "favorite/create", r -> changeFavourites(r, true));
        route("GET", "favorite/delete", r -> changeFavourites(r, false));
        route("GET", "track/search", r -> wrap("tracks", page(r, filter("tracks", "title", r.param("query")))));
        route("GET", "track/getFileUrl", this::fileUrl);
        route("POST", "track/reportStreaming(Start|End)", r -> Reply.json(statusOk()));
        route("GET", "media/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
        route("GET", "media/([^/]+)\\.wav", r -> Reply.bytes("audio/wav", tone(r.group(0), 2)));
        route("GET", "playlist/search", r -> wrap("playlists", page(r, editorial(null, r.param("query")))));
        route("GET", "playlist/get", this::playlist);
        route("GET", "playlist/getFeatured", r -> wrap("playlists", page(r, editorial(r.param("genre_ids"), null))));
        route("GET", "playlist/getUserPlaylists", this::userPlaylists);
        route("GET", "playlist/(subscribe|unsubscribe)", this::subscribe);
        route("GET", "playlist/create", this::createPlaylist);
        route("GET", "playlist/(delete|update|addTracks|updateTracksPosition|deleteTracks)", this::editPlaylist);
        route("GET", "purchase/getUserPurchasesIds", this::purchaseIds);
        route("GET", "purchase/getUserPurchases", this::purchases);
    }

    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("code", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject statusOk() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    private Reply fail(int status, String message) {
        return Reply.json(status, error(status, message));
    }

    private static Reply wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return Reply.json(o);
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private Reply login(Request r) throws Exception {
        JsonObject user = null;
        for (JsonElement e : catalogue.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("username").getAsString().equals(r.param("username"))
                    && md5(u.get("password").getAsString()).equals(r.param("password")))
                user = u;
        }
        if (user == null)
            return fail(401, "Invalid username/email and password combination");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        JsonObject profile = new JsonObject();
        profile.add("id", user.get("id"));
        profile.add("country_code", user.get("country_code"));
        JsonObject device = new JsonObject();
        device.addProperty("id", "dev-" + token.substring(0, 8));
        profile.add("device", device);
        JsonObject credential = new JsonObject(), parameters = new JsonObject();
        credential.add("label", user.get("label"));
        parameters.add("streaming_subscription", user.get("streaming"));
        credential.add("parameters", parameters);
        profile.add("credential", credential);
        JsonObject o = new JsonObject();
        o.addProperty("user_auth_token", token);
        o.add("user", profile);
        return Reply.json(o);
    }

    private JsonObject user(Request r) {
        String token = r.header("X-User-Auth-Token");
        return token == null ? null : tokens.get(token);
    }

    private Reply unauthorized() {
        return fail(401, "User authentication is required.");
    }

    // the catalogue as the API shows it

    private JsonObject raw(String kind, String id) {
        return id == null ? null : find(catalogue.getAsJsonArray(kind), "id", id);
    }

    private JsonObject artistJson(String id) {
        JsonObject raw = raw("artists", id);
        if (raw == null)
            return null;
        JsonObject o = new JsonObject();
        o.add("id", raw.get("id"));
        o.add("name", raw.get("name"));
        o.addProperty("albums_count", select("albums", "artist", id).size());
        // Both sizes name the same picture, where Qobuz links separately sized images.
        JsonObject image = new JsonObject();
        image.addProperty("small", url() + "media/" + id + ".png");
        image.addProperty("large", url() + "media/" + id + ".png");
        o.add("image", image);
        return o;
    }

    private JsonObject albumJson(String id) {
        JsonObject raw = raw("albums", id);
        if (raw == null)
            return null;
        JsonObject o = new JsonObject();
        o.add("id", raw.get("id"));
        o.add("title", raw.get("title"));
        o.add("artist", artistJson(raw.get("artist").getAsString()));
        JsonObject genre = raw("genres", raw.get("genre").getAsString());
        o.add("genre", genre);
        o.add("released_at", raw.get("released_at"));
        int duration = 0;
        for (JsonObject t : select("tracks", "album", id))
            duration += t.get("duration").getAsInt();
        o.addProperty("tracks_count", select("tracks", "album", id).size());
        o.addProperty("duration", duration);
        o.addProperty("streamable", true);
        JsonObject image = new JsonObject();
        image.addProperty("small", url() + "media/" + id + ".png");
        image.addProperty("large", url() + "media/" + id + ".png");
        o.add("image", image);
        return o;
    }

    private JsonObject trackJson(String id) {
        JsonObject raw = raw("tracks", id);
        if (raw == null)
            return null;
        JsonObject o = new JsonObject();
        o.add("id", raw.get("id"));
        o.add("title", raw.get("title"));
        o.add("track_number", raw.get("track_number"));
        o.add("duration", raw.get("duration"));
        // Every track is given disc number 1 and, like every album, streamable true, whereas Qobuz
        // reports the real disc number and whether the rights allow streaming.
        o.addProperty("media_number", 1);
        o.addProperty("streamable", true);
        o.add("maximum_sampling_rate", raw.get("maximum_sampling_rate"));
        o.add("maximum_bit_depth", raw.get("maximum_bit_depth"));
        JsonObject album = albumJson(raw.get("album").getAsString());
        o.add("album", album);
        JsonObject performer = new JsonObject();
        performer.add("id", album.getAsJsonObject("artist").get("id"));
        performer.add("name", album.getAsJsonObject("artist").get("name"));
        o.add("performer", performer);
        return o;
    }

    private JsonObject json(String kind, String id) {
        switch (kind) {
            case "artists": return artistJson(id);
            case "albums": return albumJson(id);
            default: return trackJson(id);
        }
    }

    private List<JsonObject> filter(String kind, String field, String query) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray(kind))
            if (matches(e.getAsJsonObject(), field, query))
                out.add(json(kind, e.getAsJsonObject().get("id").getAsString()));
        return out;
    }

    private List<JsonObject> select(String kind, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray(kind)) {
            JsonObject raw = e.getAsJsonObject();
            if (raw.get(field).getAsString().equals(value))
                out.add(raw);
        }
        return out;
    }

    private static JsonObject page(Request r, List<JsonObject> items) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 50);
        JsonObject page = new JsonObject();
        page.addProperty("offset", offset);
        page.addProperty("limit", limit);
        page.addProperty("total", items.size());
        page.add("items", slice(items, offset, limit));
        return page;
    }

    private Reply artist(Request r) {
        JsonObject o = artistJson(r.param("artist_id"));
        if (o == null)
            return fail(404, "Artist not found");
        JsonObject bio = new JsonObject();
        String text = raw("artists", r.param("artist_id")).get("biography").getAsString();
        bio.addProperty("summary", text);
        bio.addProperty("content", text);
        o.add("biography", bio);
        if ("albums".equals(r.param("extra"))) {
            List<JsonObject> albums = new ArrayList<>();
            for (JsonObject a : select("albums", "artist", r.param("artist_id")))
                albums.add(albumJson(a.get("id").getAsString()));
            o.add("albums", page(r, albums));
        }
        return Reply.json(o);
    }

    private Reply similarArtists(Request r) {
        JsonObject raw = raw("artists", r.param("artist_id"));
        if (raw == null)
            return fail(404, "Artist not found");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : raw.getAsJsonArray("similar"))
            out.add(artistJson(id.getAsString()));
        return wrap("artists", page(r, out));
    }

    private Reply album(Request r) {
        JsonObject o = albumJson(r.param("album_id"));
        if (o == null)
            return fail(404, "Album not found");
        List<JsonObject> tracks = new ArrayList<>();
        for (JsonObject t : select("tracks", "album", r.param("album_id")))
            tracks.add(trackJson(t.get("id").getAsString()));
        o.add("tracks", page(r, tracks));
        return Reply.json(o);
    }

    private List<JsonObject> featuredAlbums(Request r) {
        List<JsonObject> out = new ArrayList<>();
        String genre = r.param("genre_ids");
        for (JsonElement e : catalogue.getAsJsonArray("albums")) {
            JsonObject raw = e.getAsJsonObject();
            boolean typed = false;
            for (JsonElement t : raw.getAsJsonArray("featured"))
                typed |= t.getAsString().equals(r.param("type"));
            if (typed && (genre == null || genre.equals(raw.get("genre").getAsString())))
                out.add(albumJson(raw.get("id").getAsString()));
        }
        return out;
    }

    private LinkedHashSet<String> favouriteSet(JsonObject user, String kind) {
        return favourites.computeIfAbsent(user.get("id").getAsString() + "/" + kind, k -> new LinkedHashSet<>());
    }

    private List<JsonObject> favouriteItems(JsonObject user, String kind, String query) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : favouriteSet(user, kind)) {
            JsonObject item = json(kind, id);
            if (query == null || id.equals(query) || matches(item, kind.equals("artists") ? "name" : "title", query))
                out.add(item);
        }
        return out;
    }

    private Reply collection(Request r, String kind) {
        JsonObject user = user(r);
        return user == null ? unauthorized() : Reply.json(page(r, favouriteItems(user, kind, r.param("query"))));
    }

    private Reply userFavourites(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        String kind = String.valueOf(r.param("type"));
        if (!Arrays.asList("albums", "artists", "tracks").contains(kind))
            return fail(400, "unknown type " + kind);
        return wrap(kind, page(r, favouriteItems(user, kind, null)));
    }

    private Reply changeFavourites(Request r, boolean add) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        boolean any = false;
        for (String kind : new String[]{"albums", "artists", "tracks"}) {
            String ids = r.param(kind.substring(0, kind.length() - 1) + "_ids");
            if (ids == null)
                continue;
            for (String id : ids.split(",")) {
                if (json(kind, id) == null)
                    return fail(404, "No such item " + id);
                if (add)
                    favouriteSet(user, kind).add(id);
                else
                    favouriteSet(user, kind).remove(id);
                any = true;
            }
        }
        return any ? Reply.json(statusOk()) : fail(400, "No ids given");
    }

    /**
     * Only the user token is checked here: request_ts and request_sig, which the live
     * track/getFileUrl requires as a signature made with the application secret, are not read.
     */
    private Reply fileUrl(Request r) {
        if (user(r) == null)
            return unauthorized();
        JsonObject track = raw("tracks", r.param("track_id"));
        JsonObject format = catalogue.getAsJsonObject("formats").getAsJsonObject(String.valueOf(r.param("format_id")));
        if (track == null)
            return fail(404, "Track not found");
        if (format == null)
            return fail(400, "Invalid format_id");
        JsonObject o = format.deepCopy();
        o.add("track_id", track.get("id"));
        o.add("duration", track.get("duration"));
        o.addProperty("format_id", Integer.parseInt(r.param("format_id")));
        o.addProperty("url", url() + "media/" + track.get("id").getAsString() + ".wav");
        return Reply.json(o);
    }

    private JsonArray entries(JsonArray trackIds) {
        JsonArray out = new JsonArray();
        for (JsonElement id : trackIds) {
            JsonObject entry = new JsonObject();
            entry.addProperty("playlist_track_id", String.valueOf(nextPlaylistTrackId++));
            entry.add("track", id);
            out.add(entry);
        }
        return out;
    }

    private JsonObject playlistJson(JsonObject p, boolean withTracks) {
        JsonObject o = new JsonObject();
        o.add("id", p.get("id"));
        o.add("name", p.get("name"));
        o.add("description", p.get("description"));
        JsonObject owner = new JsonObject();
        owner.addProperty("id", p.has("owner") ? p.get("owner").getAsString() : "0");
        owner.addProperty("name", p.has("owner") ? "user" : "Qobuz");
        o.add("owner", owner);
        JsonArray entries = p.getAsJsonArray("entries");
        o.addProperty("tracks_count", entries.size());
        if (withTracks) {
            JsonArray items = new JsonArray();
            for (int i = 0; i < entries.size(); i++) {
                JsonObject entry = entries.get(i).getAsJsonObject();
                JsonObject t = trackJson(entry.get("track").getAsString());
                t.add("playlist_track_id", entry.get("playlist_track_id"));
                t.addProperty("position", i + 1);
                items.add(t);
            }
            JsonObject tracks = new JsonObject();
            tracks.add("items", items);
            tracks.addProperty("total", items.size());
            o.add("tracks", tracks);
        }
        return o;
    }

    private List<JsonObject> editorial(String genre, String query) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : playlists.values())
            if (!p.has("owner") && (genre == null || genre.equals(p.get("genre").getAsString())) && matches(p, "name", query))
                out.add(playlistJson(p, false));
        return out;
    }

    private Reply playlist(Request r) {
        JsonObject p = playlists.get(String.valueOf(r.param("playlist_id")));
        return p == null ? fail(404, "Playlist not found") : Reply.json(playlistJson(p, true));
    }

    private Reply userPlaylists(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        List<JsonObject> out = new ArrayList<>();
        LinkedHashSet<String> subscribed = favouriteSet(user, "playlists");
        for (JsonObject p : playlists.values())
            if (p.has("owner") ? p.get("owner").getAsString().equals(user.get("id").getAsString())
                    : subscribed.contains(p.get("id").getAsString()))
                out.add(playlistJson(p, false));
        return wrap("playlists", page(r, out));
    }

    private Reply subscribe(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        if (!playlists.containsKey(String.valueOf(r.param("playlist_id"))))
            return fail(404, "Playlist not found");
        if (r.group(0).equals("subscribe"))
            favouriteSet(user, "playlists").add(r.param("playlist_id"));
        else
            favouriteSet(user, "playlists").remove(r.param("playlist_id"));
        return Reply.json(statusOk());
    }

    private Reply createPlaylist(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        if (r.param("name") == null || r.param("name").isEmpty())
            return fail(400, "name is required");
        JsonObject p = new JsonObject();
        p.addProperty("id", "u-pl-" + (playlists.size() + 1));
        p.addProperty("name", r.param("name"));
        p.addProperty("description", r.param("description"));
        p.add("owner", user.get("id"));
        p.add("entries", new JsonArray());
        playlists.put(p.get("id").getAsString(), p);
        return Reply.json(playlistJson(p, false));
    }

    private Reply editPlaylist(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        JsonObject p = playlists.get(String.valueOf(r.param("playlist_id")));
        if (p == null)
            return fail(404, "Playlist not found");
        if (!p.has("owner") || !p.get("owner").getAsString().equals(user.get("id").getAsString()))
            return fail(403, "Not your playlist");
        JsonArray entries = p.getAsJsonArray("entries");
        List<String> chosen = Arrays.asList(String.valueOf(r.param("playlist_track_ids")).split(","));
        switch (r.group(0)) {
            case "delete":
                playlists.remove(p.get("id").getAsString());
                return Reply.json(statusOk());
            case "update":
                if (r.param("name") != null) p.addProperty("name", r.param("name"));
                if (r.param("description") != null) p.addProperty("description", r.param("description"));
                return Reply.json(playlistJson(p, false));
            case "addTracks":
                JsonArray ids = new JsonArray();
                for (String id : String.valueOf(r.param("track_ids")).split(",")) {
                    if (raw("tracks", id) == null)
                        return fail(404, "Track not found " + id);
                    ids.add(id);
                }
                entries.addAll(entries(ids));
                return Reply.json(statusOk());
            case "deleteTracks":
                for (int i = entries.size() - 1; i >= 0; i--)
                    if (chosen.contains(entries.get(i).getAsJsonObject().get("playlist_track_id").getAsString()))
                        entries.remove(i);
                return Reply.json(statusOk());
            default:
                // moves the chosen entries before the entry at position insert_before (1-based)
                int before = intParam(r, "insert_before", entries.size() + 1) - 1;
                JsonArray moved = new JsonArray(), rest = new JsonArray();
                int at = -1;
                for (int i = 0; i < entries.size(); i++) {
                    JsonObject entry = entries.get(i).getAsJsonObject();
                    if (i == before) at = rest.size();
                    if (chosen.contains(entry.get("playlist_track_id").getAsString())) moved.add(entry);
                    else rest.add(entry);
                }
                JsonArray result = new JsonArray();
                for (int i = 0; i < rest.size(); i++) {
                    if (i == at) result.addAll(moved);
                    result.add(rest.get(i));
                }
                if (at < 0 || at >= rest.size()) result.addAll(moved);
                p.add("entries", result);
                return Reply.json(statusOk());
        }
    }

    private Reply purchaseIds(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        JsonObject o = new JsonObject();
        o.add("albums", page(r, purchased(user, "albums")));
        o.add("tracks", page(r, purchased(user, "tracks")));
        return Reply.json(o);
    }

    private Reply purchases(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return unauthorized();
        return "1".equals(r.param("flat")) ? wrap("tracks", page(r, purchased(user, "tracks")))
                : wrap("albums", page(r, purchased(user, "albums")));
    }

    private List<JsonObject> purchased(JsonObject user, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : user.getAsJsonObject("purchases").getAsJsonArray(kind))
            out.add(json(kind, id.getAsString()));
        return out;
    }
}
