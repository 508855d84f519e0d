/*
 * Stand-in for the music-ID lookup service behind IxdavanManager: a small working server over
 * stubs/data/musicid/catalogue.json. It finds album covers and artist pictures by name, albums by
 * CD table of contents, track moods by title, and identifies recorded audio: the pitch of the PCM
 * sent (from its zero crossings) is matched against the pitch each catalogue track is recorded at.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/**
 * Each lookup route scans the catalogue in file order and answers with the first match, or with a
 * 404 whose body holds only an error message. Album replies are copies with the table of contents
 * and the track pitches removed, plus a cover url and a per-track key built from the album id and
 * track number. A fingerprint request estimates pitch from sign changes every channels-th sample
 * and returns the first catalogue track whose recorded pitch lies within 3 % of it.
 */
public class MusicIdServer extends StubServer {

    public MusicIdServer() {
        super("musicid");
        route("GET", "moods", r -> Reply.json(moods()));
        route("GET", "album", r -> {
            for (JsonElement e : catalogue.getAsJsonArray("albums")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("title").getAsString().equalsIgnoreCase(String.valueOf(r.param("title")))
                        && (r.param("artist") == null || r.param("artist").isEmpty()
                        || a.get("artist").getAsString().equalsIgnoreCase(r.param("artist"))))
                    return Reply.json(album(a));
            }
            return notFound();
        });
        route("GET", "artist", r -> {
            for (JsonElement e : catalogue.getAsJsonArray("artists")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("name").getAsString().equalsIgnoreCase(String.valueOf(r.param("name")))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("imageUrl", url() + "images/" + a.get("image").getAsString() + ".png");
                    return Reply.json(o);
                }
            }
            return notFound();
        });
        route("GET", "toc", r -> {
            for (JsonElement e : catalogue.getAsJsonArray("albums"))
                if (e.getAsJsonObject().get("toc").getAsString().equals(String.valueOf(r.param("toc")).trim()))
                    return Reply.json(album(e.getAsJsonObject()));
            return notFound();
        });
        route("GET", "track", r -> {
            for (JsonElement e : catalogue.getAsJsonArray("albums"))
                for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks"))
                    if (t.getAsJsonObject().get("title").getAsString().equalsIgnoreCase(String.valueOf(r.param("title")))) {
                        JsonObject o = t.getAsJsonObject().deepCopy();
                        o.add("genre", e.getAsJsonObject().get("genre"));
                        return Reply.json(o);
                    }
            return notFound();
        });
        route("POST", "fingerprint", this::identify);
        route("GET", "images/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
    }

    @Override
    protected Object error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private Reply notFound() {
        return Reply.json(404, error(404, "no match"));
    }

    private JsonObject moods() {
        JsonArray energy = catalogue.getAsJsonArray("energy"), valence = catalogue.getAsJsonArray("valence");
        JsonArray grid10 = new JsonArray(), grid5 = new JsonArray();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                grid10.add(valence.get(9 - y).getAsString() + " " + energy.get(x).getAsString());
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                grid5.add(valence.get(9 - 2 * y).getAsString() + " " + energy.get(2 * x + 1).getAsString());
        JsonObject o = new JsonObject();
        o.add("grid5", grid5);
        o.add("grid10", grid10);
        return o;
    }

    private JsonObject album(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("toc");
        o.addProperty("coverUrl", url() + "images/" + a.get("gnAlbumId").getAsString() + ".png");
        for (JsonElement t : o.getAsJsonArray("tracks")) {
            JsonObject track = t.getAsJsonObject();
            track.addProperty("key", a.get("gnAlbumId").getAsString() + "-" + track.get("trackNumber").getAsInt());
            track.remove("pitch");
        }
        return o;
    }

    /** 16- or 24-bit little-endian PCM: the pitch of the first channel, matched within 3 %. */
    private Reply identify(Request r) {
        int rate = intParam(r, "sampleRate", 44100), samples = intParam(r, "samples", 0);
        int bytes = intParam(r, "bitsPerSample", 16) / 8;
        byte[] pcm = r.raw;
        if ((bytes != 2 && bytes != 3) || samples <= 0 || pcm.length < samples * bytes)
            return Reply.json(400, error(400, "need 16- or 24-bit PCM and its sample count"));
        int channels = Math.max(1, pcm.length / (samples * bytes));
        int crossings = 0;
        // the sign of a little-endian sample is that of its last byte
        boolean previous = pcm[bytes - 1] < 0;
        for (int i = 1; i < samples; i++) {
            boolean negative = pcm[i * channels * bytes + bytes - 1] < 0;
            if (previous != negative)
                crossings++;
            previous = negative;
        }
        double pitch = crossings / 2.0 / ((double) samples / rate);
        for (JsonElement e : catalogue.getAsJsonArray("albums"))
            for (JsonElement t : e.getAsJsonObject().getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject();
                if (Math.abs(track.get("pitch").getAsDouble() - pitch) <= track.get("pitch").getAsDouble() * 0.03) {
                    JsonObject o = new JsonObject();
                    o.add("album", album(e.getAsJsonObject()));
                    o.add("trackNumber", track.get("trackNumber"));
                    o.addProperty("offsetMs", 0);
                    o.add("durationMs", track.get("durationMs"));
                    o.addProperty("score", 100);
                    return Reply.json(o);
                }
            }
        return notFound();
    }
}
