/*
 * Stand-in for the OPML radio directory web service (Browse.ashx, Search.ashx, Tune.ashx) and
 * the stations' stream files. It answers from stubs/data/radio/directory.json on the loopback
 * address; point the app at it with the system property musicbox.radio.url.
 */
package webstubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadioDirectoryServer {
    private final File dataDir;
    private final JsonObject root;
    private HttpServer server;

    public RadioDirectoryServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        root = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "directory.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts on the loopback address; port 0 picks a free one. Returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange);
        List<String> formats = Arrays.asList(params.getOrDefault("formats", "aac,mp3,ogg").split(","));
        try {
            if (path.equals("/Browse.ashx")) {
                JsonObject node = params.containsKey("id") ? find(root, params.get("id")) : root;
                if (node == null) {
                    reply(exchange, 404, "text/xml", opml(base, "Not found", 404, ""));
                } else {
                    reply(exchange, 200, "text/xml", opml(base, node.get("text").getAsString(), 200, browse(base, node, formats)));
                }
            } else if (path.equals("/Search.ashx")) {
                String words = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                StringBuilder body = new StringBuilder();
                search(base, root, words, formats, body);
                if (body.length() == 0) {
                    body.append("<outline type=\"text\" text=\"No stations or shows available\"/>\n");
                }
                reply(exchange, 200, "text/xml", opml(base, "Search Results: " + escape(words), 200, body.toString()));
            } else if (path.equals("/Tune.ashx")) {
                JsonObject station = findStation(root, params.getOrDefault("id", ""));
                if (station == null) {
                    reply(exchange, 404, "text/plain", "");
                } else {
                    reply(exchange, 200, "audio/x-mpegurl", base + station.get("stream").getAsString() + "\n");
                }
            } else if (path.startsWith("/files/")) {
                File file = new File(dataDir, path.substring("/files/".length()));
                if (!file.isFile() || !file.getParentFile().equals(dataDir)) {
                    reply(exchange, 404, "text/plain", "");
                } else if (file.getName().endsWith(".png")) {
                    byte[] image = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, image.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(image);
                    }
                } else {
                    String name = file.getName();
                    String type = name.endsWith(".pls") ? "audio/x-scpls" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "video/x-ms-asf";
                    reply(exchange, 200, type, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("BASE", base));
                }
            } else if (path.startsWith("/stream/")) {
                // one second of silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz
                byte[] silence = new byte[417 * 38];
                // The reply ends after these frames, whereas a real station's stream keeps sending
                // audio until the client disconnects.
                for (int frame = 0; frame < silence.length; frame += 417) {
                    silence[frame] = (byte) 0xFF;
                    silence[frame + 1] = (byte) 0xFB;
                    silence[frame + 2] = (byte) 0x90;
                    silence[frame + 3] = (byte) 0x64;
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, silence.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(silence);
                }
            } else {
                reply(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", e.toString());
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String opml(String base, String title, int status, String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"1\">\n<head>\n<title>" + escape(title)
                + "</title>\n<status>" + status + "</status>\n</head>\n<body>\n" + body + "</body>\n</opml>\n";
    }

    private static String formatsParam(List<String> formats) {
        return String.join(",", formats);
    }

    private String browse(String base, JsonObject node, List<String> formats) throws UnsupportedEncodingException {
        StringBuilder body = new StringBuilder();
        if (node.has("children")) {
            for (JsonElement e : node.getAsJsonArray("children")) {
                JsonObject child = e.getAsJsonObject();
                body.append("<outline type=\"link\" text=\"").append(escape(child.get("text").getAsString()))
                        .append("\" URL=\"").append(escape(base + "/Browse.ashx?id=" + URLEncoder.encode(child.get("key").getAsString(), "UTF-8")
                        + "&formats=" + formatsParam(formats))).append("\" key=\"").append(child.get("key").getAsString()).append("\"/>\n");
            }
        }
        if (node.has("stations")) {
            StringBuilder stations = new StringBuilder();
            for (JsonElement e : node.getAsJsonArray("stations")) {
                appendStation(base, e.getAsJsonObject(), formats, stations);
            }
            body.append("<outline text=\"Stations\" key=\"stations\">\n").append(stations).append("</outline>\n");
        }
        return body.toString();
    }

    private static void appendStation(String base, JsonObject station, List<String> formats, StringBuilder out) {
        if (!formats.contains(station.get("formats").getAsString())) {
            return;
        }
        // Every station is given the same logo file, whereas the real directory gives each station
        // its own image.
        out.append("<outline type=\"audio\" text=\"").append(escape(station.get("text").getAsString()))
                .append("\" URL=\"").append(escape(base + "/Tune.ashx?id=" + station.get("id").getAsString()))
                .append("\" bitrate=\"").append(station.get("bitrate").getAsString())
                .append("\" subtext=\"").append(escape(station.get("subtext").getAsString()))
                .append("\" formats=\"").append(station.get("formats").getAsString())
                .append("\" item=\"station\" guide_id=\"").append(station.get("id").getAsString())
                .append("\" image=\"").append(escape(base + "/files/logo.png")).append("\"/>\n");
    }

    private void search(String base, JsonObject node, String words, List<String> formats, StringBuilder out) {
        if (node.has("stations")) {
            for (JsonElement e : node.getAsJsonArray("stations")) {
                JsonObject station = e.getAsJsonObject();
                String text = (station.get("text").getAsString() + " " + station.get("subtext").getAsString() + " "
                        + station.get("genre").getAsString()).toLowerCase(Locale.ROOT);
                if (!words.isEmpty() && text.contains(words)) {
                    appendStation(base, station, formats, out);
                }
            }
        }
        if (node.has("children")) {
            for (JsonElement e : node.getAsJsonArray("children")) {
                search(base, e.getAsJsonObject(), words, formats, out);
            }
        }
    }

    private static JsonObject find(JsonObject node, String key) {
        if (node.has("key") && node.get("key").getAsString().equals(key)) {
            return node;
        }
        if (node.has("children")) {
            for (JsonElement e : node.getAsJsonArray("children")) {
                JsonObject found = find(e.getAsJsonObject(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject findStation(JsonObject node, String id) {
        JsonArray stations = node.has("stations") ? node.getAsJsonArray("stations") : new JsonArray();
        for (JsonElement e : stations) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        if (node.has("children")) {
            for (JsonElement e : node.getAsJsonArray("children")) {
                JsonObject found = findStation(e.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        RadioDirectoryServer server = new RadioDirectoryServer(new File(args.length > 0 ? args[0] : "stubs/data/radio"));
        System.out.println(server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }
}
