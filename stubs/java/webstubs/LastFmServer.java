/*
 * Stand-in for the Last.fm web service (ws.audioscrobbler.com/2.0): a small working server over
 * stubs/data/lastfm/catalogue.json for artist.getinfo, artist.getsimilar, artist.gettopalbums and
 * track.getinfo; names are matched without regard to case, and pictures are served by it.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Root-path requests are dispatched on the method parameter: track.getinfo compares artist and
 * title once both are reduced to lower-case words, the artist methods look the artist up by name
 * first, and known artists and albums get four picture urls at this server's images route.
 */
public class LastFmServer extends StubServer {

    public LastFmServer() {
        super("lastfm");
        route("GET", "", this::method);
        route("GET", "images/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
    }

    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", status == 404 ? 6 : 3);
        o.addProperty("message", message);
        return o;
    }

    private JsonObject artist(String name) {
        for (JsonElement e : catalogue.getAsJsonArray("artists"))
            if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name))
                return e.getAsJsonObject();
        return null;
    }

    private JsonArray images(String name) {
        JsonArray out = new JsonArray();
        for (String size : new String[]{"small", "medium", "large", "extralarge"}) {
            JsonObject image = new JsonObject();
            image.addProperty("#text", url() + "images/" + name.replaceAll("[^A-Za-z0-9]", "_") + "-" + size + ".png");
            image.addProperty("size", size);
            out.add(image);
        }
        return out;
    }

    private JsonObject artistJson(JsonObject raw) {
        JsonObject o = new JsonObject();
        o.add("name", raw.get("name"));
        o.add("mbid", raw.get("mbid"));
        o.add("image", images(raw.get("name").getAsString()));
        return o;
    }

    private Reply method(Request r) {
        String method = String.valueOf(r.param("method"));
        if (method.equals("track.getinfo"))
            return track(r);
        JsonObject artist = artist(r.param("artist"));
        if (artist == null)
            return Reply.json(404, error(404, "The artist you supplied could not be found"));
        int limit = intParam(r, "limit", 50);
        JsonObject o = new JsonObject();
        switch (method) {
            case "artist.getinfo":
                // Last.fm's artist.getinfo also returns url, stats, similar artists and tags,
                // while here only name, mbid, pictures and the bio text are given.
                JsonObject a = artistJson(artist), bio = new JsonObject();
                bio.add("summary", artist.get("bio"));
                bio.add("content", artist.get("bio"));
                a.add("bio", bio);
                o.add("artist", a);
                return Reply.json(o);
            case "artist.getsimilar":
                JsonArray similar = new JsonArray();
                for (JsonElement s : artist.getAsJsonArray("similar")) {
                    if (similar.size() >= limit)
                        break;
                    JsonObject known = artist(s.getAsJsonObject().get("name").getAsString());
                    JsonObject item = known != null ? artistJson(known) : s.getAsJsonObject().deepCopy();
                    item.add("match", s.getAsJsonObject().get("match"));
                    similar.add(item);
                }
                JsonObject holder = new JsonObject();
                holder.add("artist", similar);
                o.add("similarartists", holder);
                return Reply.json(o);
            case "artist.gettopalbums":
                JsonArray albums = new JsonArray();
                for (JsonElement e : artist.getAsJsonArray("albums")) {
                    if (albums.size() >= limit)
                        break;
                    JsonObject album = e.getAsJsonObject().deepCopy();
                    album.add("artist", artistJson(artist));
                    album.add("image", images(album.get("name").getAsString()));
                    albums.add(album);
                }
                // Unlike Last.fm, no @attr paging block is sent and the page parameter is not
                // read.
                JsonObject top = new JsonObject();
                top.add("album", albums);
                o.add("topalbums", top);
                return Reply.json(o);
            default:
                return Reply.json(400, error(400, "Invalid Method - No method with that name in this package"));
        }
    }

    /** The catalogue's track whose artist and name match the words asked for. */
    private Reply track(Request r) {
        String artist = words(r.param("artist")), name = words(r.param("track"));
        for (JsonElement e : catalogue.getAsJsonArray("tracks")) {
            JsonObject t = e.getAsJsonObject();
            if (words(t.get("artist").getAsString()).equals(artist) && words(t.get("name").getAsString()).equals(name)) {
                JsonObject track = new JsonObject(), wiki = new JsonObject(), o = new JsonObject();
                track.add("name", t.get("name"));
                track.add("artist", artistJson(artist(t.get("artist").getAsString())));
                wiki.add("summary", t.get("summary"));
                wiki.add("content", t.get("content"));
                track.add("wiki", wiki);
                o.add("track", track);
                return Reply.json(o);
            }
        }
        return Reply.json(404, error(404, "Track not found"));
    }

    private static String words(String text) {
        return String.valueOf(text).replaceAll("[^A-Za-z0-9]+", " ").trim().toLowerCase();
    }
}
