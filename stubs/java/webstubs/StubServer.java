/*
 * Stand-in for the remote web services (Tidal, Qobuz, Spotify Web API, YouTube Data API,
 * HighResAudio, Last.fm): the common part of their small working servers. A JDK HttpServer on
 * loopback that dispatches each request by method and path pattern to a route, and reads the
 * service's catalogue file from stubs/data/<service>/ (or the folder named by musicbox.stubs.data).
 */
package webstubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class StubServer {

    protected static final Gson GSON = new Gson();

    /** One incoming call: path groups, query and form values, headers and the raw body. */
    public static class Request {
        public String method;
        public String path;
        public List<String> groups = new ArrayList<>();
        public Map<String, String> params = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public String body = "";
        public byte[] raw = new byte[0];

        public String param(String name) {
            return params.get(name);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String group(int i) {
            return groups.get(i);
        }
    }

    /** What a route answers: a status, a content type, the bytes and extra headers. */
    public static class Reply {
        public int status = 200;
        public String contentType = "application/json";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(int status, Object value) {
            Reply r = new Reply();
            r.status = status;
            String text = value instanceof String ? (String) value : GSON.toJson(value);
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply bytes(String contentType, byte[] body) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Route {
        Reply handle(Request request) throws Exception;
    }

    private static class Entry {
        String method;
        Pattern pattern;
        Route route;
    }

    private final List<Entry> routes = new ArrayList<>();
    private HttpServer server;
    protected final JsonObject catalogue;

    protected StubServer(String service) {
        catalogue = loadCatalogue(service);
    }

    public static JsonObject loadCatalogue(String service) {
        File file = new File(new File(System.getProperty("musicbox.stubs.data", "stubs/data"), service), "catalogue.json");
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no catalogue " + file, e);
        }
    }

    /** path is a regular expression over the path below the root, e.g. "albums/([^/]+)/tracks". */
    protected void route(String method, String path, Route route) {
        Entry e = new Entry();
        e.method = method;
        e.pattern = Pattern.compile(path);
        e.route = route;
        routes.add(e);
    }

    public StubServer start() throws IOException {
        // Binds the loopback address on a free port picked by the system, unlike the real services
        // at their fixed public hosts, so clients reach it only through the address url() reports
        // after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    /** The base URL the clients are pointed at, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getRawPath().substring(1);
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet())
                request.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            request.raw = readAll(exchange.getRequestBody());
            request.body = new String(request.raw, StandardCharsets.UTF_8);
            parseForm(exchange.getRequestURI().getRawQuery(), request.params);
            String type = request.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                parseForm(request.body, request.params);
            reply = dispatch(request);
        } catch (Exception e) {
            reply = Reply.json(500, error(500, String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request request) throws Exception {
        boolean pathKnown = false;
        for (Entry e : routes) {
            Matcher m = e.pattern.matcher(URLDecoder.decode(request.path, "UTF-8"));
            if (!m.matches())
                continue;
            pathKnown = true;
            if (!e.method.equals(request.method))
                continue;
            for (int i = 1; i <= m.groupCount(); i++)
                request.groups.add(m.group(i));
            return e.route.handle(request);
        }
        return pathKnown ? Reply.json(405, error(405, "method not allowed"))
                : Reply.json(404, error(404, "no such resource " + request.path));
    }

    /** The service's error body. */
    protected abstract Object error(int status, String message);

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    // helpers over the catalogue

    protected static boolean matches(JsonObject item, String field, String query) {
        JsonElement v = item.get(field);
        return query == null || (v != null && v.getAsString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }

    protected static JsonObject find(JsonArray list, String idField, String id) {
        for (JsonElement e : list)
            if (e.getAsJsonObject().get(idField).getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }

    protected static int intParam(Request r, String name, int fallback) {
        String v = r.param(name);
        return v == null || v.isEmpty() ? fallback : Integer.parseInt(v);
    }

    /** The items from offset, at most limit of them. */
    protected static JsonArray slice(List<JsonObject> items, int offset, int limit) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(0, offset); i < items.size() && out.size() < limit; i++)
            out.add(items.get(i));
        return out;
    }

    /**
     * A short mono 16-bit WAV: a tone whose pitch is taken from the id, so that each track sounds
     * apart.
     */
    public static byte[] tone(String id, int seconds) {
        int rate = 8000, samples = rate * seconds;
        double pitch = 220 + Math.abs(id.hashCode() % 440);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
        return b.array();
    }

    /** A small square PNG in one colour taken from the name, so that each picture tells apart. */
    public static byte[] picture(String name) {
        try {
            int size = 16, rgb = name.hashCode() & 0xffffff;
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0);
                for (int x = 0; x < size; x++) {
                    raw.write(rgb >> 16);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed)) {
                z.write(raw.toByteArray());
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2).put(new byte[3]);
            chunk(png, "IHDR", header.array());
            chunk(png, "IDAT", packed.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
