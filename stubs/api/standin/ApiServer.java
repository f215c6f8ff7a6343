/*
 * Stand-in for the app's JSON web API (the real server can't be reached from here). It serves
 * the JSON files of a data folder on a loopback port: lists filtered, ordered and paged as the
 * app asks, items by id, search, the start-up objects and the images the items name, and it
 * records the push registration ids it is sent.
 *
 *   java -cp ... standin.ApiServer [port] [data folder]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiServer {
    public static final int PAGE_SIZE = 5;

    private final HttpServer server;
    private volatile File dataDir;
    /** Every request seen, as "path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Every registration id sent to /gcm/register and not unregistered since. */
    public final List<String> registrationIds = Collections.synchronizedList(new ArrayList<String>());

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/sample-data");
        ApiServer api = new ApiServer(port, data).start();
        System.out.println("API stand-in on " + api.getBaseUrl() + " serving " + data.getAbsolutePath());
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    /** Serves another data folder from the next request on. */
    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String request = path + (rawQuery == null ? "" : "?" + rawQuery);
        requests.add(request);
        System.out.println("API stand-in: GET " + request);
        Map<String, String> params = parseQuery(rawQuery);
        try {
            if (path.startsWith("/images/")) {
                File image = new File(new File(dataDir, "images"), path.substring("/images/".length()));
                if (!image.isFile()) {
                    send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
                }
                return;
            }
            Object body = answer(path, params);
            if (body == null) {
                send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String path, Map<String, String> params) throws IOException, JSONException {
        switch (path) {
            case "/misc":
                return new JSONObject(read("misc.json"));
            case "/carousels":
                return readArray("carousels.json");
            case "/bargains/places":
                return readArray("bargain_places.json");
            case "/bargains/categories":
                return readArray("bargain_categories.json");
            case "/eshoppings/categories":
                return readArray("eshopping_categories.json");
            case "/eshoppings/sources":
                return readArray("eshopping_sources.json");
            case "/announcements":
                return newestFirst(readArray("announcements.json"), "published_at", params);
            case "/changelogs":
                return newestFirst(readArray("changelogs.json"), "released_at", params);
            case "/search/keywords":
                return page(toList(readArray("keywords.json")), params);
            case "/bargains/items":
                return items("bargain", null, params);
            case "/eshoppings/items":
                return items("eshopping", null, params);
            case "/search":
                return search(params);
            case "/gcm/register":
                registrationIds.add(params.get("regId"));
                System.out.println("API stand-in: registered " + params.get("regId"));
                return new JSONObject().put("registered", params.get("regId"));
            case "/gcm/unregister":
                registrationIds.remove(params.get("regId"));
                System.out.println("API stand-in: unregistered " + params.get("regId"));
                return new JSONObject().put("unregistered", params.get("regId"));
            default:
                if (path.startsWith("/bargains/items/")) {
                    return item("bargains.json", path.substring("/bargains/items/".length()));
                } else if (path.startsWith("/eshoppings/items/")) {
                    return item("eshoppings.json", path.substring("/eshoppings/items/".length()));
                } else if (path.startsWith("/commands/")) {
                    // A remote command's "connect" URL: it only needs to be reached.
                    return new JSONObject().put("command", path.substring("/commands/".length()));
                }
                return null;
        }
    }

    private JSONArray search(Map<String, String> params) throws IOException, JSONException {
        String type = params.get("type");
        String query = params.get("query");
        if ("all".equals(type)) {
            List<Object> all = new ArrayList<Object>();
            all.addAll(matching("bargain", query, params));
            all.addAll(matching("eshopping", query, params));
            return page(all, params);
        }
        return items(type, query, params);
    }

    private JSONArray items(String type, String query, Map<String, String> params)
            throws IOException, JSONException {
        return page(matching(type, query, params), params);
    }

    /** The items of one type that match the query and filters, in the asked order. */
    private List<Object> matching(String type, String query, Map<String, String> params)
            throws IOException, JSONException {
        boolean bargain = "bargain".equals(type);
        List<Object> result = new ArrayList<Object>();
        JSONArray all = readArray(bargain ? "bargains.json" : "eshoppings.json");
        Set<String> categories = titles(bargain ? "bargain_categories.json" : "eshopping_categories.json",
                params.get("categories"));
        Set<String> places = bargain ? titles("bargain_places.json", params.get("places")) : null;
        Set<String> sources = bargain ? null : titles("eshopping_sources.json", params.get("sources"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (query != null && !contains(item.optString("title"), query)
                    && !contains(item.optString("content"), query)) {
                continue;
            }
            if (!anyIn(item.optJSONArray("categories"), categories)
                    || (places != null && !anyIn(item.optJSONArray("places"), places))
                    || (sources != null && !sources.contains(item.optString("source")))) {
                continue;
            }
            JSONArray images = item.optJSONArray("images");
            if (images != null && images.length() > 0) {
                item.put("image", images.getJSONObject(0));
            }
            item.put("type", type);
            result.add(item);
        }
        sort(result, params.get("order"));
        return result;
    }

    private static void sort(List<Object> items, String order) {
        final String key;
        final boolean descending;
        if ("starttime".equals(order)) {
            key = "date_start";
            descending = false;
        } else if ("endtime".equals(order)) {
            key = "date_end";
            descending = false;
        } else {
            key = "created_at";
            descending = true;
        }
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                long x = sortValue((JSONObject) a, key);
                long y = sortValue((JSONObject) b, key);
                return descending ? Long.compare(y, x) : Long.compare(x, y);
            }
        });
    }

    // A date of -1 means none, and sorts after every real date.
    private static long sortValue(JSONObject item, String key) {
        long value = item.optLong(key);
        return value == -1 ? Long.MAX_VALUE : value;
    }

    /** The titles of the given comma-separated aliases; null when nothing is filtered. */
    private Set<String> titles(String file, String aliases) throws IOException, JSONException {
        if (aliases == null || aliases.isEmpty()) {
            return null;
        }
        Set<String> wanted = new HashSet<String>(Arrays.asList(aliases.split(",")));
        if (wanted.contains("all")) {
            return null;
        }
        Set<String> titles = new HashSet<String>();
        JSONArray list = readArray(file);
        for (int i = 0; i < list.length(); i++) {
            if (wanted.contains(list.getJSONObject(i).optString("alias"))) {
                titles.add(list.getJSONObject(i).optString("title"));
            }
        }
        return titles;
    }

    private static boolean anyIn(JSONArray values, Set<String> wanted) {
        if (wanted == null) {
            return true;
        }
        for (int i = 0; values != null && i < values.length(); i++) {
            if (wanted.contains(values.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase().contains(query.toLowerCase());
    }

    private JSONObject item(String file, String id) throws IOException, JSONException {
        JSONArray all = readArray(file);
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("id"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray newestFirst(JSONArray array, final String key, Map<String, String> params)
            throws JSONException {
        List<Object> list = toList(array);
        Collections.sort(list, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare(((JSONObject) b).optLong(key), ((JSONObject) a).optLong(key));
            }
        });
        return params.containsKey("page") ? page(list, params) : new JSONArray(list);
    }

    /** One page of the list; page 1 when none is asked, an empty array past the last page. */
    private static JSONArray page(List<Object> list, Map<String, String> params) {
        int page = 1;
        try {
            page = Integer.parseInt(params.get("page"));
        } catch (NumberFormatException e) {
            // no page parameter: the first page
        }
        JSONArray result = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < list.size() && i < page * PAGE_SIZE; i++) {
            result.put(list.get(i));
        }
        return result;
    }

    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.get(i));
        }
        return list;
    }

    private JSONArray readArray(String name) throws IOException, JSONException {
        return new JSONArray(read(name));
    }

    // "{base}" in a data file stands for this server's own address, so that the image URLs the
    // items name lead back here.
    private String read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("{base}", getBaseUrl());
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
