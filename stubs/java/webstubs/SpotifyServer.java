/*
 * Stand-in for the Spotify Web API (api.spotify.com/v1): a small working server over
 * stubs/data/spotify/catalogue.json. The bearer token names the user (from the catalogue); saved
 * albums and tracks, followed artists, users and playlists, and the users' own playlists are kept
 * while it runs; search filters names by the query.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class SpotifyServer extends StubServer {

    private final Map<String, LinkedHashSet<String>> library = new HashMap<>();
    private final Map<String, JsonObject> playlists = new LinkedHashMap<>();
    private int snapshots;

    public SpotifyServer() {
        super("spotify");
        for (JsonElement e : catalogue.getAsJsonArray("playlists"))
            playlists.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject().deepCopy());

        route("GET", "me", r -> { JsonObject u = user(r); return u == null ? unauthorized() : Reply.json(privateUser(u)); });
        route("GET", "browse/new-releases", r -> wrap("albums", page(r, albums(a -> a.get("new").getAsBoolean()))));
        route("GET", "browse/featured-playlists", this::featured);
        route("GET", "browse/categories", this::categories);
        route("GET", "browse/categories/([^/]+)/playlists", this::categoryPlaylists);
        route("GET", "albums/([^/]+)", this::album);
        route("GET", "artists/([^/]+)/related-artists", this::related);
        route("GET", "artists/([^/]+)/top-tracks", this::topTracks);
        route("GET", "artists/([^/]+)/albums", r -> Reply.json(page(r, albums(a -> a.get("artist").getAsString().equals(r.group(0))))));
        route("GET", "me/following", this::followedArtists);
        route("GET", "me/following/contains", r -> contains(r, "following-" + r.param("type")));
        route("PUT", "me/following", r -> change(r, "following-" + r.param("type"), true));
        route("DELETE", "me/following", r -> change(r, "following-" + r.param("type"), false));
        route("GET", "me/(albums|tracks)", this::saved);
        route("GET", "me/(albums|tracks)/contains", r -> contains(r, r.group(0)));
        route("PUT", "me/(albums|tracks)", r -> change(r, r.group(0), true));
        route("DELETE", "me/(albums|tracks)", r -> change(r, r.group(0), false));
        route("GET", "me/playlists", r -> { JsonObject u = user(r); return u == null ? unauthorized() : playlistsOf(r, u.get("id").getAsString()); });
        route("GET", "users/([^/]+)/playlists", r -> user(r) == null ? unauthorized() : playlistsOf(r, r.group(0)));
        route("POST", "users/([^/]+)/playlists", this::createPlaylist);
        route("PUT", "users/([^/]+)/playlists/([^/]+)", this::changeDetails);
        route("GET", "users/([^/]+)/playlists/([^/]+)/tracks", this::playlistTracks);
        route("POST", "users/([^/]+)/playlists/([^/]+)/tracks", this::addTracks);
        route("PUT", "users/([^/]+)/playlists/([^/]+)/tracks", this::reorder);
        route("DELETE", "users/([^/]+)/playlists/([^/]+)/tracks", this::removeTracks);
        route("GET", "users/([^/]+)/playlists/([^/]+)/followers/contains", this::followsPlaylist);
        route("PUT", "users/([^/]+)/playlists/([^/]+)/followers", r -> followPlaylist(r, true));
        route("DELETE", "users/([^/]+)/playlists/([^/]+)/followers", r -> followPlaylist(r, false));
        route("GET", "me/player/devices", this::devices);
        route("GET", "search", this::search);
        route("GET", "images/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
    }

    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject(), e = new JsonObject();
        e.addProperty("status", status);
        e.addProperty("message", message);
        o.add("error", e);
        return o;
    }

    private Reply fail(int status, String message) {
        return Reply.json(status, error(status, message));
    }

    private Reply unauthorized() {
        return fail(401, "Invalid access token");
    }

    private static Reply wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return Reply.json(o);
    }

    private JsonObject user(Request r) {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer "))
            return null;
        for (JsonElement e : catalogue.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("token").isJsonNull() && u.get("token").getAsString().equals(auth.substring(7)))
                return u;
        }
        return null;
    }

    private LinkedHashSet<String> set(JsonObject user, String name) {
        return library.computeIfAbsent(user.get("id").getAsString() + "/" + name, k -> new LinkedHashSet<>());
    }

    // the catalogue as the API shows it

    private JsonObject raw(String kind, String id) {
        return find(catalogue.getAsJsonArray(kind), "id", id);
    }

    private JsonObject object(String type, String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("uri", "spotify:" + type + ":" + id);
        o.addProperty("href", url() + type + "s/" + id);
        if (name != null)
            o.addProperty("name", name);
        return o;
    }

    private JsonArray images(String id) {
        JsonArray out = new JsonArray();
        JsonObject image = new JsonObject();
        image.addProperty("url", url() + "images/" + id + ".png");
        // Every object gets exactly one 16 by 16 image here, whereas the real API lists the images
        // it holds for an object, often in several sizes.
        image.addProperty("width", 16);
        image.addProperty("height", 16);
        out.add(image);
        return out;
    }

    private JsonObject simpleArtist(String id) {
        return object("artist", id, raw("artists", id).get("name").getAsString());
    }

    private JsonObject artist(String id) {
        JsonObject o = simpleArtist(id);
        o.add("genres", raw("artists", id).get("genres"));
        o.add("images", images(id));
        // Popularity is fixed at 50 for every artist here, whereas the real API reports each
        // artist's own score between 0 and 100.
        o.addProperty("popularity", 50);
        return o;
    }

    private JsonObject simpleAlbum(String id) {
        JsonObject raw = raw("albums", id);
        JsonObject o = object("album", id, raw.get("name").getAsString());
        // album_type is always album in this stub, whereas the real API also reports single and
        // compilation.
        o.addProperty("album_type", "album");
        o.add("release_date", raw.get("release_date"));
        o.add("images", images(id));
        return o;
    }

    private JsonObject album(String id) {
        JsonObject o = simpleAlbum(id);
        JsonArray artists = new JsonArray();
        artists.add(simpleArtist(raw("albums", id).get("artist").getAsString()));
        o.add("artists", artists);
        return o;
    }

    private JsonObject track(String id) {
        JsonObject raw = raw("tracks", id);
        JsonObject o = object("track", id, raw.get("name").getAsString());
        o.add("track_number", raw.get("track_number"));
        // disc_number is always 1 here, whereas the real API gives the track's actual disc, so
        // multi-disc albums are not modelled.
        o.addProperty("disc_number", 1);
        o.add("duration_ms", raw.get("duration_ms"));
        o.add("popularity", raw.get("popularity"));
        JsonObject album = album(raw.get("album").getAsString());
        o.add("album", album);
        o.add("artists", album.get("artists"));
        return o;
    }

    private JsonObject profile(String userId) {
        JsonObject u = raw("users", userId);
        JsonObject o = object("user", userId, null);
        o.add("display_name", u == null ? null : u.get("display_name"));
        return o;
    }

    private JsonObject privateUser(JsonObject u) {
        JsonObject o = profile(u.get("id").getAsString());
        o.add("country", u.get("country"));
        o.add("email", u.get("email"));
        o.add("product", u.get("product"));
        return o;
    }

    private JsonObject playlist(JsonObject p) {
        String id = p.get("id").getAsString();
        JsonObject o = object("playlist", id, p.get("name").getAsString());
        o.add("description", p.get("description"));
        o.add("owner", profile(p.get("owner").getAsString()));
        o.add("images", images(id));
        // snapshot_id comes from one counter shared by all playlists, so a change to any playlist
        // alters the id reported for every other one; the real API keeps a separate snapshot id
        // per playlist that changes only when that playlist does.
        o.addProperty("snapshot_id", "s" + snapshots);
        JsonObject tracks = new JsonObject();
        tracks.addProperty("href", url() + "users/" + p.get("owner").getAsString() + "/playlists/" + id + "/tracks");
        tracks.addProperty("total", p.getAsJsonArray("tracks").size());
        o.add("tracks", tracks);
        return o;
    }

    private List<JsonObject> albums(java.util.function.Predicate<JsonObject> which) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("albums"))
            if (which.test(e.getAsJsonObject()))
                out.add(album(e.getAsJsonObject().get("id").getAsString()));
        return out;
    }

    private static JsonObject page(Request r, List<JsonObject> items) {
        int offset = intParam(r, "offset", 0), limit = intParam(r, "limit", 20);
        JsonObject page = new JsonObject();
        page.addProperty("offset", offset);
        page.addProperty("limit", limit);
        page.addProperty("total", items.size());
        page.add("items", slice(items, offset, limit));
        return page;
    }

    private Reply featured(Request r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : playlists.values())
            if (p.has("featured") && p.get("featured").getAsBoolean())
                out.add(playlist(p));
        JsonObject o = new JsonObject();
        o.addProperty("message", "Featured");
        o.add("playlists", page(r, out));
        return Reply.json(o);
    }

    private Reply categories(Request r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject(), o = new JsonObject();
            o.add("id", c.get("id"));
            o.add("name", c.get("name"));
            o.add("icons", images(c.get("id").getAsString()));
            out.add(o);
        }
        return wrap("categories", page(r, out));
    }

    private Reply categoryPlaylists(Request r) {
        JsonObject c = raw("categories", r.group(0));
        if (c == null)
            return fail(404, "Specified id doesn't exist");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : c.getAsJsonArray("playlists"))
            out.add(playlist(playlists.get(id.getAsString())));
        return wrap("playlists", page(r, out));
    }

    private Reply album(Request r) {
        if (raw("albums", r.group(0)) == null)
            return fail(404, "non existing id");
        JsonObject o = album(r.group(0));
        List<JsonObject> tracks = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("tracks"))
            if (e.getAsJsonObject().get("album").getAsString().equals(r.group(0))) {
                JsonObject t = track(e.getAsJsonObject().get("id").getAsString());
                t.remove("album");
                tracks.add(t);
            }
        o.add("tracks", page(r, tracks));
        return Reply.json(o);
    }

    private Reply related(Request r) {
        JsonObject a = raw("artists", r.group(0));
        if (a == null)
            return fail(404, "non existing id");
        JsonArray out = new JsonArray();
        for (JsonElement id : a.getAsJsonArray("related"))
            out.add(artist(id.getAsString()));
        return wrap("artists", out);
    }

    private Reply topTracks(Request r) {
        if (raw("artists", r.group(0)) == null)
            return fail(404, "non existing id");
        if (r.param("country") == null)
            return fail(400, "Missing country parameter");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : catalogue.getAsJsonArray("tracks")) {
            JsonObject t = track(e.getAsJsonObject().get("id").getAsString());
            if (t.getAsJsonArray("artists").get(0).getAsJsonObject().get("id").getAsString().equals(r.group(0)))
                out.add(t);
        }
        // Every track whose first artist matches is returned, whereas the real endpoint returns at
        // most ten.
        out.sort((a, b) -> b.get("popularity").getAsInt() - a.get("popularity").getAsInt());
        JsonArray tracks = new JsonArray();
        out.forEach(tracks::add);
        return wrap("tracks", tracks);
    }

    private Reply followedArtists(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        List<JsonObject> out = new ArrayList<>();
        for (String id : set(u, "following-artist"))
            out.add(artist(id));
        return wrap("artists", page(r, out));
    }

    private Reply saved(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        String kind = r.group(0);
        List<JsonObject> out = new ArrayList<>();
        for (String id : set(u, kind)) {
            JsonObject item = new JsonObject();
            // added_at is one fixed value for every saved item, whereas the real API records when
            // each item was saved.
            item.addProperty("added_at", "2024-01-01T00:00:00Z");
            if (kind.equals("albums"))
                item.add("album", album(id));
            else
                item.add("track", track(id));
            out.add(item);
        }
        return Reply.json(page(r, out));
    }

    /** The ids named, each checked to be in the catalogue's kind that the set holds. */
    private List<String> ids(Request r, String setName) {
        String kind = setName.endsWith("artist") ? "artists" : setName.endsWith("user") ? "users" : setName;
        List<String> out = new ArrayList<>();
        for (String id : String.valueOf(r.param("ids")).split(","))
            if (raw(kind, id) != null)
                out.add(id);
            else
                return null;
        return out;
    }

    private Reply contains(Request r, String setName) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        JsonArray out = new JsonArray();
        for (String id : String.valueOf(r.param("ids")).split(","))
            out.add(set(u, setName).contains(id));
        return Reply.json(out);
    }

    private Reply change(Request r, String setName, boolean add) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        List<String> ids = ids(r, setName);
        if (ids == null)
            return fail(400, "invalid id");
        if (add)
            set(u, setName).addAll(ids);
        else
            set(u, setName).removeAll(ids);
        return Reply.json(200, "");
    }

    private Reply playlistsOf(Request r, String userId) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject u = raw("users", userId);
        for (JsonObject p : playlists.values())
            if (p.get("owner").getAsString().equals(userId) || (u != null && set(u, "playlists").contains(p.get("id").getAsString())))
                out.add(playlist(p));
        return Reply.json(page(r, out));
    }

    private JsonObject owned(Request r) {
        JsonObject u = user(r);
        JsonObject p = playlists.get(r.group(1));
        return u != null && p != null && p.get("owner").getAsString().equals(u.get("id").getAsString())
                && r.group(0).equals(u.get("id").getAsString()) ? p : null;
    }

    private Reply createPlaylist(Request r) {
        JsonObject u = user(r);
        if (u == null || !u.get("id").getAsString().equals(r.group(0)))
            return fail(403, "You cannot create a playlist for another user");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        if (!body.has("name"))
            return fail(400, "Missing required field: name");
        JsonObject p = new JsonObject();
        p.addProperty("id", "up" + (playlists.size() + 1));
        p.add("name", body.get("name"));
        p.addProperty("description", "");
        p.add("owner", u.get("id"));
        p.add("tracks", new JsonArray());
        playlists.put(p.get("id").getAsString(), p);
        return Reply.json(201, playlist(p));
    }

    private Reply changeDetails(Request r) {
        JsonObject p = owned(r);
        if (p == null)
            return fail(403, "Not your playlist");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        if (body.has("name"))
            p.add("name", body.get("name"));
        return Reply.json(200, "");
    }

    private Reply playlistTracks(Request r) {
        if (user(r) == null)
            return unauthorized();
        JsonObject p = playlists.get(r.group(1));
        if (p == null)
            return fail(404, "Not found");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement id : p.getAsJsonArray("tracks")) {
            JsonObject item = new JsonObject();
            item.addProperty("added_at", "2024-01-01T00:00:00Z");
            item.add("added_by", profile(p.get("owner").getAsString()));
            item.addProperty("is_local", false);
            item.add("track", track(id.getAsString()));
            out.add(item);
        }
        return Reply.json(page(r, out));
    }

    private Reply snapshot(JsonObject p, JsonArray tracks) {
        p.add("tracks", tracks);
        snapshots++;
        JsonObject o = new JsonObject();
        o.addProperty("snapshot_id", "s" + snapshots);
        return Reply.json(o);
    }

    private static String idOfUri(String uri) {
        return uri.substring(uri.lastIndexOf(':') + 1);
    }

    private Reply addTracks(Request r) {
        JsonObject p = owned(r);
        if (p == null)
            return fail(403, "Not your playlist");
        JsonArray tracks = p.getAsJsonArray("tracks").deepCopy();
        int at = intParam(r, "position", tracks.size());
        List<JsonElement> list = new ArrayList<>();
        tracks.forEach(list::add);
        for (String uri : String.valueOf(r.param("uris")).split(",")) {
            if (raw("tracks", idOfUri(uri)) == null)
                return fail(400, "Invalid track uri: " + uri);
            list.add(Math.min(at++, list.size()), new com.google.gson.JsonPrimitive(idOfUri(uri)));
        }
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        Reply reply = snapshot(p, out);
        reply.status = 201;
        return reply;
    }

    private Reply reorder(Request r) {
        JsonObject p = owned(r);
        if (p == null)
            return fail(403, "Not your playlist");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        List<JsonElement> list = new ArrayList<>();
        p.getAsJsonArray("tracks").forEach(list::add);
        int start = body.get("range_start").getAsInt();
        int length = body.has("range_length") ? body.get("range_length").getAsInt() : 1;
        int before = body.get("insert_before").getAsInt();
        if (start < 0 || start + length > list.size() || before < 0 || before > list.size())
            return fail(400, "Index out of bounds");
        List<JsonElement> moved = new ArrayList<>(list.subList(start, start + length));
        list.subList(start, start + length).clear();
        list.addAll(before > start ? before - length : before, moved);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return snapshot(p, out);
    }

    private Reply removeTracks(Request r) {
        JsonObject p = owned(r);
        if (p == null)
            return fail(403, "Not your playlist");
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        List<String> gone = new ArrayList<>();
        for (JsonElement t : body.getAsJsonArray("tracks"))
            gone.add(idOfUri(t.getAsJsonObject().get("uri").getAsString()));
        JsonArray out = new JsonArray();
        for (JsonElement id : p.getAsJsonArray("tracks"))
            if (!gone.contains(id.getAsString()))
                out.add(id);
        return snapshot(p, out);
    }

    private Reply followsPlaylist(Request r) {
        if (user(r) == null)
            return unauthorized();
        JsonArray out = new JsonArray();
        for (String userId : String.valueOf(r.param("ids")).split(",")) {
            JsonObject u = raw("users", userId);
            out.add(u != null && set(u, "playlists").contains(r.group(1)));
        }
        return Reply.json(out);
    }

    private Reply followPlaylist(Request r, boolean follow) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        if (!playlists.containsKey(r.group(1)))
            return fail(404, "Not found");
        if (follow)
            set(u, "playlists").add(r.group(1));
        else
            set(u, "playlists").remove(r.group(1));
        return Reply.json(200, "");
    }

    private Reply devices(Request r) {
        JsonObject u = user(r);
        if (u == null)
            return unauthorized();
        if (!"premium".equals(u.get("product").getAsString()))
            return fail(403, "Premium required");
        return wrap("devices", catalogue.getAsJsonArray("devices"));
    }

    private Reply search(Request r) {
        if (user(r) == null)
            return unauthorized();
        String q = r.param("q"), type = String.valueOf(r.param("type"));
        List<JsonObject> out = new ArrayList<>();
        switch (type) {
            case "album":
                for (JsonElement e : catalogue.getAsJsonArray("albums"))
                    if (matches(e.getAsJsonObject(), "name", q)) out.add(simpleAlbum(e.getAsJsonObject().get("id").getAsString()));
                return wrap("albums", page(r, out));
            case "artist":
                for (JsonElement e : catalogue.getAsJsonArray("artists"))
                    if (matches(e.getAsJsonObject(), "name", q)) out.add(artist(e.getAsJsonObject().get("id").getAsString()));
                return wrap("artists", page(r, out));
            case "track":
                for (JsonElement e : catalogue.getAsJsonArray("tracks"))
                    if (matches(e.getAsJsonObject(), "name", q)) out.add(track(e.getAsJsonObject().get("id").getAsString()));
                return wrap("tracks", page(r, out));
            case "playlist":
                // Only playlists whose owner is the user named spotify can match, whereas the real
                // search also finds public playlists of other users.
                for (JsonObject p : playlists.values())
                    if (p.get("owner").getAsString().equals("spotify") && matches(p, "name", q)) out.add(playlist(p));
                return wrap("playlists", page(r, out));
            default:
                return fail(400, "Bad search type field");
        }
    }
}
