/*
 * Stand-in for the app's news server and push backend, which cannot be had here: a small HTTP
 * server on this machine that serves the contract WebService reads from the data file
 * stubs/server/news.json, filtered by each request, and stores the push registrations it is sent.
 * On the same port it serves the two location services' stand-in, Geolocation. It logs each
 * request it serves. It runs beside the app, in the JVM that hosts it.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class NewsServer {

    /** The port that the app's web_service_url, push_url, geocode_url and ip_location_url name. */
    public static final int PORT = 8321;
    private static final String JSON = "application/json; charset=utf-8";
    private static final DateTimeFormatter PUBLISHED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final JSONObject data;
    private final Geolocation geolocation;
    private final String base;
    /** The requests served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The push registrations received, by device token. */
    public final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    private NewsServer(Path dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        geolocation = new Geolocation(data.getJSONObject("places"));
        base = "http://localhost:" + port + "/";
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        log("serving " + dataFile + " at " + base);
    }

    public static NewsServer start(Path dataFile, int port) throws IOException, JSONException {
        return new NewsServer(dataFile, port);
    }

    public void stop() {
        http.stop(0);
    }

    private static void log(String message) {
        System.out.println("[news server] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().toString());
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.startsWith("images/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", image(path.substring(7, path.length() - 4)));
            } else if (path.endsWith("/about.html")) {
                String about = data.getJSONObject("about").optString(path.substring(0, path.indexOf('/')), null);
                send(exchange, about == null ? 404 : 200, "text/html; charset=utf-8", about == null ? "Not found" : about);
            } else if (path.equals("maps/api/geocode/json")) {
                // Only the latlng parameter reaches Geolocation, so no API key is checked here,
                // unlike Google's Geocoding API, which answers REQUEST_DENIED without a valid key.
                send(exchange, 200, JSON, geolocation.reverse(query.get("latlng")).toString());
            } else if (path.equals("json")) {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, JSON, geolocation.lookUp(address).toString());
            } else if (path.equals("push")) {
                push(exchange, query);
            } else {
                Object answer = api(path, query);
                send(exchange, 200, JSON, new JSONObject().put("success", true).put("data", answer).toString());
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 200, JSON, "{\"success\":false,\"message\":" + JSONObject.quote(e.getMessage()) + "}");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private Object api(String path, Map<String, String> query) throws JSONException {
        switch (path) {
            case "api/languages":
                return data.getJSONArray("languages");
            case "api/categories":
                return categories(c -> true);
            case "api/news":
                return news(query);
            case "api/sync":
                return new JSONObject()
                        .put("languages", data.getJSONArray("languages"))
                        .put("categories", categories(c -> true))
                        .put("posts", posts(p -> true))
                        .put("androidAdUnitId", data.getString("androidAdUnitId"));
            case "api/share":
                return data.getJSONObject("share");
            default:
                throw new IllegalArgumentException("Unknown request: " + path);
        }
    }

    /** The posts of the language, and of the category when one is given, newest first. */
    private JSONArray news(Map<String, String> query) throws JSONException {
        final String language = query.get("language");
        if (language == null || language.isEmpty()) {
            throw new IllegalArgumentException("A language is required");
        }
        if (!query.containsKey("category")) {
            return posts(p -> language.equals(p.optString("language")));
        }
        final long category = parseId(query.get("category"));
        if (categories(c -> c.optLong("id") == category && language.equals(c.optString("language"))).length() == 0) {
            throw new IllegalArgumentException("No category " + category + " in language " + language);
        }
        return posts(p -> language.equals(p.optString("language")) && hasCategory(p, category));
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a category id: " + id);
        }
    }

    private static boolean hasCategory(JSONObject post, long category) {
        JSONArray ids = post.optJSONArray("categories");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == category) {
                return true;
            }
        }
        return false;
    }

    private JSONArray categories(Predicate<JSONObject> filter) throws JSONException {
        JSONArray all = data.getJSONArray("categories");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject category = all.getJSONObject(i);
            if (filter.test(category)) {
                result.put(category(category));
            }
        }
        return result;
    }

    private JSONObject category(JSONObject category) throws JSONException {
        return new JSONObject()
                .put("id", category.getLong("id"))
                .put("name", category.getString("name"))
                .put("language", category.getString("language"))
                .put("icon", base + "images/category-" + category.getLong("id") + ".png");
    }

    /** The matching posts as the app reads them, newest first; dates are days before today, UTC. */
    private JSONArray posts(Predicate<JSONObject> filter) throws JSONException {
        JSONArray all = data.getJSONArray("posts");
        List<JSONObject> result = new ArrayList<>();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (!filter.test(post)) {
                continue;
            }
            JSONArray categories = new JSONArray();
            JSONArray ids = post.getJSONArray("categories");
            for (int j = 0; j < ids.length(); j++) {
                final long id = ids.getLong(j);
                categories.put(categories(c -> c.optLong("id") == id).getJSONObject(0));
            }
            String sourceId = post.getString("source");
            JSONObject source = data.getJSONObject("sources").getJSONObject(sourceId);
            result.add(new JSONObject()
                    .put("id", post.getLong("id"))
                    .put("title", post.getString("title"))
                    .put("description", post.getString("description"))
                    .put("content", post.getString("content"))
                    .put("poster", base + "images/poster-" + post.getLong("id") + ".png")
                    .put("publishedAt", today.minusDays(post.getInt("daysAgo"))
                            .atTime(LocalTime.parse(post.getString("time"))).format(PUBLISHED_AT))
                    .put("author", post.getString("author"))
                    .put("categories", categories)
                    .put("language", post.getString("language"))
                    .put("source", new JSONObject()
                            .put("id", sourceId)
                            .put("name", source.getString("name"))
                            .put("url", source.getString("url"))
                            .put("logo", base + "images/source-" + sourceId + ".png")));
        }
        result.sort(Comparator.comparing((JSONObject p) -> p.optString("publishedAt")).reversed());
        return new JSONArray(result);
    }

    private void push(HttpExchange exchange, Map<String, String> query) throws IOException {
        String token = query.get("device_token");
        if (token == null || token.isEmpty()) {
            send(exchange, 400, "text/plain", "failure: device_token is required");
            return;
        }
        registrations.put(token, query);
        log("registration " + query);
        send(exchange, 200, "text/plain", "success");
    }

    /** A placeholder: one solid colour, chosen by the image's name, sized by its kind. */
    private static byte[] image(String name) throws IOException {
        int width = name.startsWith("poster-") ? 320 : 48;
        int height = name.startsWith("poster-") ? 180 : 48;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
