/*
 * Stand-in for the HighResAudio store API (highresaudio.com: api/*.php and download.php) and its
 * web pages: a small working server over stubs/data/highresaudio/catalogue.json. Logins are
 * checked against the catalogue's users; the purchases list, the download counts and the list
 * revision are kept while it runs; download.php serves each track as a tone whose length the list
 * gives as its size.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HighResAudioServer extends StubServer {

    /** sessionID to user */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** paidID/trackID to how often it was downloaded */
    private final Map<String, Integer> downloads = new HashMap<>();
    private int revision = 1;

    public HighResAudioServer() {
        super("highresaudio");
        route("POST", "api/getAccountDetails.php", this::login);
        route("POST", "api/getRevisionID.php", r -> {
            JsonObject u = user(r);
            return u == null ? text(error("SESSION_UNKNOWN", "Session unknown")) : text(String.valueOf(revision));
        });
        route("POST", "api/listMedia.php", this::listMedia);
        route("POST", "download.php", this::download);
        route("POST", "api/ok.php", this::confirm);
        route("GET", "(user/.*|site/.*)", r -> Reply.bytes("text/html",
                ("<html><body><h1>HighResAudio</h1><p>" + r.group(0) + "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        route("GET", "images/([^/]+)\\.png", r -> Reply.bytes("image/png", picture(r.group(0))));
    }

    @Override
    protected Object error(int status, String message) {
        return error("UNKNOWN", message);
    }

    private static String error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("response_status", "ERROROBJECT");
        o.addProperty("errorCode", code);
        o.addProperty("localizadError", message);
        return o.toString();
    }

    private static Reply text(String body) {
        Reply r = Reply.bytes("text/plain", body.getBytes(StandardCharsets.UTF_8));
        return r;
    }

    private Reply login(Request r) {
        if (r.param("username") == null || r.param("password") == null)
            return text(error("MISSING_LOGIN", "Username and password are needed"));
        JsonObject user = find(catalogue.getAsJsonArray("users"), "username", r.param("username"));
        if (user == null || !user.get("password").getAsString().equals(r.param("password")))
            return text(error("INVALID_LOGIN", "Wrong username or password"));
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        JsonObject o = new JsonObject();
        o.addProperty("response_status", "JSONOBJECT");
        o.add("userID", user.get("userID"));
        o.addProperty("sessionID", session);
        o.add("lastname", user.get("lastname"));
        o.add("surname", user.get("surname"));
        return text(o.toString());
    }

    /** The user whose login answer is sent back as userData. */
    private JsonObject user(Request r) {
        try {
            String session = JsonParser.parseString(String.valueOf(r.param("userData"))).getAsJsonObject().get("sessionID").getAsString();
            return sessions.get(session);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonObject album(int albumID) {
        for (JsonElement e : catalogue.getAsJsonArray("albums"))
            if (e.getAsJsonObject().get("albumID").getAsInt() == albumID)
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject purchase(JsonObject user, int paidID) {
        for (JsonElement e : user.getAsJsonArray("purchases"))
            if (e.getAsJsonObject().get("paidID").getAsInt() == paidID)
                return e.getAsJsonObject();
        return null;
    }

    private static byte[] file(int trackID) {
        return tone(String.valueOf(trackID), 1);
    }

    /** The revision object, then one object per purchased track, numbers quoted as the service does. */
    private Reply listMedia(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return text(error("SESSION_UNKNOWN", "Session unknown"));
        JsonArray list = new JsonArray();
        JsonObject head = new JsonObject();
        head.addProperty("revissionID", String.valueOf(revision));
        list.add(head);
        for (JsonElement p : user.getAsJsonArray("purchases")) {
            JsonObject purchase = p.getAsJsonObject();
            JsonObject album = album(purchase.get("albumID").getAsInt());
            for (JsonElement t : album.getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject(), o = new JsonObject();
                int trackID = track.get("trackID").getAsInt();
                o.add("albumID", album.get("albumID"));
                o.add("formatID", purchase.get("formatID"));
                o.add("paidID", purchase.get("paidID"));
                o.add("trackID", track.get("trackID"));
                o.add("albumTitle", album.get("albumTitle"));
                o.add("artist", album.get("artist"));
                o.add("formatName", catalogue.getAsJsonObject("formats").get(purchase.get("formatID").getAsString()));
                o.addProperty("booklet", "");
                o.addProperty("cover", url() + "images/cover" + album.get("albumID").getAsInt() + ".png");
                o.addProperty("coversmall", url() + "images/cover" + album.get("albumID").getAsInt() + ".png");
                o.addProperty("thumbURL", url() + "images/cover" + album.get("albumID").getAsInt() + ".png");
                o.addProperty("date", album.get("date").getAsString());
                o.addProperty("maxDownload", purchase.get("maxDownload").getAsString());
                o.addProperty("downloaded", String.valueOf(downloads.getOrDefault(purchase.get("paidID") + "/" + trackID, 0)));
                o.addProperty("trackNumber", track.get("trackNumber").getAsString());
                o.addProperty("trackTitle", track.get("trackTitle").getAsString());
                o.add("duration", track.get("duration"));
                o.addProperty("size", String.valueOf(file(trackID).length));
                o.addProperty("fileExt", "wav");
                list.add(o);
            }
        }
        return text(list.toString());
    }

    /** The purchased track named by the form, if its download limit allows another download. */
    private JsonObject allowed(Request r, JsonObject user, String paidField, String trackField) {
        JsonObject purchase = purchase(user, intParam(r, paidField, -1));
        if (purchase == null)
            return null;
        for (JsonElement t : album(purchase.get("albumID").getAsInt()).getAsJsonArray("tracks"))
            if (t.getAsJsonObject().get("trackID").getAsInt() == intParam(r, trackField, -1))
                return purchase;
        return null;
    }

    private Reply download(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return Reply.json(403, error("SESSION_UNKNOWN", "Session unknown"));
        JsonObject purchase = allowed(r, user, "paidID", "trackID");
        if (purchase == null)
            return Reply.json(404, error("UNKNOWN_FILEID", "Unknown file"));
        if (downloads.getOrDefault(purchase.get("paidID") + "/" + r.param("trackID"), 0) >= purchase.get("maxDownload").getAsInt())
            return Reply.json(403, error("DOWNLOAD_LIMIT_REACHED", "Download limit reached"));
        return Reply.bytes("audio/wav", file(intParam(r, "trackID", 0)));
    }

    private Reply confirm(Request r) {
        JsonObject user = user(r);
        if (user == null)
            return text(error("SESSION_UNKNOWN", "Session unknown"));
        JsonObject purchase = allowed(r, user, "paid", "track");
        if (purchase == null)
            return text(error("UNKNOWN_FILEID", "Unknown file"));
        String key = purchase.get("paidID") + "/" + r.param("track");
        if (downloads.getOrDefault(key, 0) >= purchase.get("maxDownload").getAsInt())
            return text(error("DOWNLOAD_LIMIT_REACHED", "Download limit reached"));
        downloads.merge(key, 1, Integer::sum);
        revision++;
        JsonObject o = new JsonObject();
        o.addProperty("response_status", "JSONOBJECT");
        return text(o.toString());
    }
}
