// Stand-in for the maker's content server: a local HTTP server that answers the app's requests from the data set in stubs/contentserver/data.
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A content server on a loopback port. What each path does is named in data/routes.json: a "kind"
 * (list, object, init, tree, status, skuCheck, record, cart, refuse, time) and the collection and request
 * parameters it works with. The app's API is under /service/V2/&lt;name&gt;, the community
 * module's under /api/...; /files/... serves the banner, template and SKU zips and colour
 * images built from the data. Strings "{server}" in the data become this server's address.
 *
 * <p>Start it with {@link #start(int)} (0 picks a free port), point the app at {@link #url()}
 * (system property "ymk.server", and BcLib.setBcServer for the community module), and
 * {@link #stop()} it when done. {@code java contentserver.ContentServer [port]} runs it alone.
 */
public final class ContentServer {
    private static HttpServer server;
    private static ExecutorService executor;
    private static DataSet data;
    private static String url;
    /** Files uploaded to the running server, by number. */
    private static final Map<String, byte[]> UPLOADS = new LinkedHashMap<>();

    /** The path and parameters of each request the running server got, in order ("path?k=v&..."). */
    private static final List<String> REQUESTS = new ArrayList<>();

    private ContentServer() {
    }

    /** The requests the running server got so far (path, then "?" and the parameters). */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and returns its address; a running server is kept. */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return url;
        }
        if (System.getProperty("java.awt.headless") == null) {
            // The images and zips are drawn without a display.
            System.setProperty("java.awt.headless", "true");
        }
        data = new DataSet(DataSet.defaultFolder());
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ContentServer::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
        url = "http://127.0.0.1:" + s.getAddress().getPort();
        return url;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
            synchronized (UPLOADS) {
                UPLOADS.clear();
            }
            synchronized (REQUESTS) {
                REQUESTS.clear();
            }
            url = null;
        }
    }

    /** The running server's address ("http://127.0.0.1:port"), or null when it is stopped. */
    public static synchronized String url() {
        return url;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }

    // ---- requests ----

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            synchronized (REQUESTS) {
                REQUESTS.add(path + "?" + params);
            }
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            JsonObject routes = data.object("routes");
            JsonObject route = routes.has(path) ? routes.getAsJsonObject(path) : null;
            if (route == null) {
                JsonObject answer = new JsonObject();
                answer.addProperty("status", "NOT_FOUND");
                answer.addProperty("message", "no such request: " + path);
                send(exchange, 404, answer);
                return;
            }
            send(exchange, 200, answer(route, params));
        } catch (Throwable t) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ERROR");
            answer.addProperty("message", String.valueOf(t));
            send(exchange, 500, answer);
        } finally {
            exchange.close();
        }
    }

    /** The query's and the form body's parameters (a multipart body gives its text fields). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            String text = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, params);
            } else if (type.startsWith("application/json")) {
                params.put("body", text);
            } else if (type.startsWith("multipart/form-data")) {
                // Read as ISO-8859-1 so that each char is one byte of the body.
                String boundary = "\r\n--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
                for (String part : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(java.util.regex.Pattern.quote(boundary))) {
                    int name = part.indexOf("name=\"");
                    int split = part.indexOf("\r\n\r\n");
                    if (name < 0 || split < name) {
                        continue;
                    }
                    String key = part.substring(name + 6, part.indexOf('"', name + 6));
                    byte[] value = part.substring(split + 4).replaceAll("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1);
                    if (part.substring(0, split).contains("filename=")) {
                        // An uploaded file is kept and served at /files/uploads/<n>.
                        String id;
                        synchronized (UPLOADS) {
                            id = String.valueOf(UPLOADS.size() + 1);
                            UPLOADS.put(id, value);
                        }
                        params.put(key, url + "/files/uploads/" + id);
                        params.put("fileId", id);
                    } else {
                        params.put(key, new String(value, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            // A repeated name (eventIds=a&eventIds=b) gives the list "a,b".
            params.merge(key, value, (a, b) -> a + "," + b);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JsonElement answer(JsonObject route, Map<String, String> params) {
        String kind = str(route, "kind");
        switch (kind) {
            case "init":
                return init(params);
            case "list":
                return list(route, params);
            case "object":
                return object(route, params);
            case "tree":
                return tree(params);
            case "status":
                return status();
            case "skuCheck":
                return skuCheck(params);
            case "record":
                return record(route, params);
            case "cart":
                return cart(route, params);
            case "refuse":
                return refuse(route);
            case "time":
                JsonObject now = ok();
                now.addProperty("timestamp", System.currentTimeMillis());
                return now;
            default:
                throw new IllegalStateException("unknown kind " + kind);
        }
    }

    /** The init answer: the domains of data/init.json, the country asked for (else the data's), and the server time. */
    private static JsonObject init(Map<String, String> params) {
        JsonObject answer = ok();
        copyInto(data.object("init"), answer);
        String country = params.get("countryCode");
        if (country != null && !country.isEmpty()) {
            answer.addProperty("countryCode", country);
        }
        // Dates as the app parses them: "yyyy-MM-dd HH:mm:ss" in UTC.
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String now = utc.format(new java.util.Date());
        answer.addProperty("serverTime", now);
        JsonObject consultation = new JsonObject();
        consultation.addProperty("date", now);
        answer.add("consultationInfo", consultation);
        return answer;
    }

    /**
     * Items of route.from (a collection, or an array of them) that match the request: each "match"
     * entry names a parameter and the field it must equal (a comma list of values matches any; an array field matches when it holds
     * one); "exclude" drops matches the same way. "sort" picks the order by the parameter
     * route.orderParam (a field, '-' for descending); "after" keeps items whose field exceeds the
     * parameter. Paging: "start" (offset, counted from "startBase", default 0) or "page" (1-based index) with "count". The answer holds
     * the page under route.key ("bare": the array alone; "one": the last match's fields), the whole
     * count under route.total, and route.fields limits each item's fields ("name=field" renames one).
     */
    private static JsonElement list(JsonObject route, Map<String, String> params) {
        List<JsonObject> items = new ArrayList<>();
        for (String from : DataSet.texts(route.get("from"))) {
            for (JsonElement e : data.list(from)) {
                if (e.isJsonObject() && matches(e.getAsJsonObject(), route, "match", params, true)
                        && !matches(e.getAsJsonObject(), route, "exclude", params, false) && after(e.getAsJsonObject(), route, params)) {
                    items.add(e.getAsJsonObject());
                }
            }
        }
        String sortField = sortField(route, params);
        if (sortField != null) {
            boolean descending = sortField.startsWith("-");
            String field = descending ? sortField.substring(1) : sortField;
            Comparator<JsonObject> order = Comparator.comparingDouble(o -> number(o.get(field)));
            items.sort(descending ? order.reversed() : order);
        }
        int total = items.size();
        int count = intParam(params, str(route, "count"), total);
        // "startBase": the number of the first item in the "start" parameter (0, or 1 when counted from one).
        int base = route.has("startBase") ? route.get("startBase").getAsInt() : 0;
        int offset = Math.max(0, intParam(params, str(route, "start"), base) - base);
        if (route.has("page")) {
            offset = Math.max(0, intParam(params, str(route, "page"), 1) - 1) * Math.max(count, 1);
        }
        List<JsonObject> page = items.subList(Math.min(offset, total), Math.min(total, Math.max(offset, 0) + Math.max(count, 0)));
        JsonArray array = new JsonArray();
        for (JsonObject item : page) {
            array.add(project(item, route.has("fields") ? DataSet.texts(route.get("fields")) : null));
        }
        if (route.has("bare") && route.get("bare").getAsBoolean()) {
            return array;
        }
        JsonObject answer = ok();
        if (route.has("one") && route.get("one").getAsBoolean()) {
            if (items.isEmpty()) {
                answer.addProperty("status", "NOT_FOUND");
            } else {
                copyInto(items.get(items.size() - 1), answer);
            }
            return answer;
        }
        answer.add(route.has("key") ? str(route, "key") : "results", array);
        if (route.has("total")) {
            answer.addProperty(str(route, "total"), total);
        }
        return answer;
    }

    /** "match": every asked parameter must hit its field; "exclude": any asked parameter that hits drops the item. */
    private static boolean matches(JsonObject item, JsonObject route, String which, Map<String, String> params, boolean all) {
        if (!route.has(which)) {
            return all;
        }
        for (Map.Entry<String, JsonElement> m : route.getAsJsonObject(which).entrySet()) {
            String asked = params.get(m.getKey());
            if (asked == null || asked.isEmpty()) {
                continue;
            }
            boolean hit = false;
            for (String have : DataSet.texts(item.get(DataSet.text(m.getValue())))) {
                for (String value : asked.split(",")) {
                    hit |= value.trim().equals(have);
                }
            }
            if (hit != all) {
                return !all;
            }
        }
        return all;
    }

    /** "after": each asked parameter is a number the item's field must exceed (notices since a time). */
    private static boolean after(JsonObject item, JsonObject route, Map<String, String> params) {
        if (!route.has("after")) {
            return true;
        }
        for (Map.Entry<String, JsonElement> m : route.getAsJsonObject("after").entrySet()) {
            String asked = params.get(m.getKey());
            if (asked != null && !asked.isEmpty() && number(item.get(DataSet.text(m.getValue()))) <= Double.parseDouble(asked)) {
                return false;
            }
        }
        return true;
    }

    private static String sortField(JsonObject route, Map<String, String> params) {
        if (!route.has("sort")) {
            return null;
        }
        JsonObject sorts = route.getAsJsonObject("sort");
        String asked = params.get(str(route, "orderParam"));
        if (asked != null && sorts.has(asked)) {
            return str(sorts, asked);
        }
        return sorts.has("default") ? str(sorts, "default") : null;
    }

    private static JsonObject project(JsonObject item, List<String> fields) {
        if (fields == null) {
            return item;
        }
        JsonObject out = new JsonObject();
        for (String f : fields) {
            // "name=field" answers the item's field under another name.
            String from = f.contains("=") ? f.substring(f.indexOf('=') + 1) : f;
            if (item.has(from)) {
                out.add(f.contains("=") ? f.substring(0, f.indexOf('=')) : f, item.get(from));
            }
        }
        return out;
    }

    /** An object of the data ("file" or "file.key"); with "localized", its entry for the request's language overrides the defaults. */
    private static JsonObject object(JsonObject route, Map<String, String> params) {
        String from = str(route, "from");
        int dot = from.indexOf('.');
        JsonObject source = dot > 0 ? data.object(from.substring(0, dot)).getAsJsonObject(from.substring(dot + 1)) : data.object(from);
        JsonObject answer = ok();
        if (source != null) {
            copyInto(source, answer);
            answer.remove("byLang");
            String lang = params.get(route.has("localized") ? str(route, "localized") : "lang");
            if (lang != null && source.has("byLang") && source.getAsJsonObject("byLang").has(lang)) {
                copyInto(source.getAsJsonObject("byLang").getAsJsonObject(lang), answer);
            }
        }
        return answer;
    }

    /**
     * The makeup item tree: the category asked for by categoryId (all top categories when none),
     * each with its looks (editMode/liveMode keep the looks for photos or for the camera) and its
     * subcategories.
     */
    private static JsonObject tree(Map<String, String> params) {
        String asked = params.get("categoryId");
        boolean editOnly = "true".equals(params.get("editMode"));
        boolean liveOnly = "true".equals(params.get("liveMode"));
        JsonArray nodes = new JsonArray();
        for (JsonElement e : data.list("categories")) {
            JsonObject category = e.getAsJsonObject();
            boolean wanted = asked == null || asked.isEmpty() || asked.equals("-1")
                    ? DataSet.text(category.get("parentId")).isEmpty()
                    : asked.equals(DataSet.text(category.get("categoryId")));
            if (wanted) {
                nodes.add(node(category, editOnly, liveOnly));
            }
        }
        JsonObject answer = ok();
        answer.add("makeupItemTree", nodes);
        return answer;
    }

    private static JsonObject node(JsonObject category, boolean editOnly, boolean liveOnly) {
        String id = DataSet.text(category.get("categoryId"));
        JsonObject node = new JsonObject();
        node.addProperty("categoryId", id);
        node.addProperty("lastModified", DataSet.text(category.get("lastModified")));
        node.addProperty("internalName", DataSet.text(category.get("internalName")));
        JsonArray items = new JsonArray();
        for (JsonElement e : data.list("looks")) {
            JsonObject look = e.getAsJsonObject();
            if (!DataSet.texts(look.get("categoryIds")).contains(id)
                    || editOnly && look.has("photosupported") && !look.get("photosupported").getAsBoolean()
                    || liveOnly && look.has("livesupported") && !look.get("livesupported").getAsBoolean()) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.add("mkId", look.get("tid"));
            item.add("guid", look.get("guid"));
            item.add("lastModified", look.get("lastModified"));
            items.add(item);
        }
        node.add("makeupItems", items);
        JsonArray subs = new JsonArray();
        for (JsonElement e : data.list("categories")) {
            if (id.equals(DataSet.text(e.getAsJsonObject().get("parentId")))) {
                subs.add(node(e.getAsJsonObject(), editOnly, liveOnly));
            }
        }
        node.add("subCategoryList", subs);
        return node;
    }

    /**
     * The content status: the beauty categories (newest change, highest look id), the makeup
     * category tree's version and entries, the looks' version and the SKUs' change count per type.
     */
    private static JsonObject status() {
        long newest = 0;
        long version = 0;
        for (JsonElement e : data.list("looks")) {
            newest = Math.max(newest, (long) number(e.getAsJsonObject().get("lastModified")));
            version = Math.max(version, (long) number(e.getAsJsonObject().get("version")));
        }
        JsonArray categoryList = new JsonArray();
        JsonArray categories = new JsonArray();
        for (JsonElement e : data.list("categories")) {
            JsonObject c = e.getAsJsonObject();
            String id = DataSet.text(c.get("categoryId"));
            long maxLook = 0;
            for (JsonElement l : data.list("looks")) {
                if (DataSet.texts(l.getAsJsonObject().get("categoryIds")).contains(id)) {
                    maxLook = Math.max(maxLook, (long) number(l.getAsJsonObject().get("tid")));
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("categoryId", Long.parseLong(id));
            entry.addProperty("maxFilmId", maxLook);
            entry.addProperty("showNew", c.has("showNew") && c.get("showNew").getAsBoolean());
            entry.addProperty("lastModified", (long) number(c.get("lastModified")));
            categoryList.add(entry);
            JsonObject item = new JsonObject();
            item.addProperty("id", Long.parseLong(id));
            item.add("name", c.get("internalName"));
            item.add("sortOrder", c.get("sortOrder"));
            item.addProperty("enabled", true);
            item.addProperty("mode", c.has("mode") ? DataSet.text(c.get("mode")) : "NORMAL");
            if (DataSet.text(c.get("parentId")).isEmpty()) {
                categories.add(item);
            }
        }
        Map<String, Integer> skuCounts = new LinkedHashMap<>();
        for (JsonElement e : data.list("skus")) {
            // A type's status changes whenever one of its SKUs changes or one is added.
            int change = (int) ((long) (number(e.getAsJsonObject().get("lastModified")) / 1000) % 1000000007L);
            skuCounts.merge(DataSet.text(e.getAsJsonObject().get("type")), change, (a, b) -> (int) (((long) a + b) % 1000000007L));
        }
        JsonArray skuStatus = new JsonArray();
        for (Map.Entry<String, Integer> s : skuCounts.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", s.getKey());
            entry.addProperty("status", s.getValue());
            skuStatus.add(entry);
        }
        JsonObject treeStatus = new JsonObject();
        treeStatus.addProperty("version", newest);
        treeStatus.add("categories", categories);
        JsonObject mk = new JsonObject();
        mk.addProperty("version", version);
        JsonObject answer = new JsonObject();
        answer.addProperty("lastModified", newest);
        answer.add("categoryList", categoryList);
        // "status" is the answer's status, as every response's (BaseResponse and the request log
        // read it as text); the category tree's status goes under "categoryStatus".
        answer.addProperty("status", "OK");
        answer.add("categoryStatus", treeStatus);
        answer.add("mk_status", mk);
        answer.add("skuStatus", skuStatus);
        answer.addProperty("skuCheckKey", Long.toHexString(newest ^ skuCounts.hashCode()));
        return answer;
    }

    /** The SKUs changed since the app's skuCheckKey: none while it is the status's current key, else every SKU. */
    private static JsonObject skuCheck(Map<String, String> params) {
        JsonArray guids = new JsonArray();
        if (!str(status(), "skuCheckKey").equals(params.get("skuCheckKey"))) {
            for (JsonElement e : data.list("skus")) {
                guids.add(e.getAsJsonObject().get("skuGUID"));
            }
        }
        JsonObject answer = ok();
        answer.add("skuGuids", guids);
        return answer;
    }

    /** Keeps what was sent (mail, feedback, settings, uploads) in route.into; answers OK with its number (and an upload's address). */
    private static JsonObject record(JsonObject route, Map<String, String> params) {
        JsonObject item = new JsonObject();
        for (Map.Entry<String, String> p : params.entrySet()) {
            item.addProperty(p.getKey(), p.getValue());
        }
        item.addProperty("time", System.currentTimeMillis());
        data.add(str(route, "into"), item);
        JsonObject answer = ok();
        answer.addProperty("id", data.list(str(route, "into")).size());
        if (params.containsKey("fileId")) {
            // An upload answers where the file is now served.
            String fileUrl = url + "/files/uploads/" + params.get("fileId");
            answer.addProperty("fileId", Long.parseLong(params.get("fileId")));
            answer.addProperty("url", fileUrl);
            answer.addProperty("originalUrl", fileUrl);
        }
        return answer;
    }

    /**
     * The shopping cart in route.into: "add" adds the product (param productId or skuGuid) and
     * answers the cart; "info" answers the cart; "checkout" answers the web store's cart page.
     */
    private static JsonObject cart(JsonObject route, Map<String, String> params) {
        String action = str(route, "action");
        String into = str(route, "into");
        if (action.equals("add")) {
            JsonObject line = new JsonObject();
            String product = params.containsKey("productId") ? params.get("productId") : params.get("skuGuid");
            line.addProperty("productId", product);
            line.addProperty("quantity", intParam(params, "quantity", 1));
            data.add(into, line);
        }
        JsonObject answer = ok();
        int quantity = 0;
        for (JsonElement e : data.list(into)) {
            quantity += (int) number(e.getAsJsonObject().get("quantity"));
        }
        answer.addProperty("cartId", "1");
        answer.addProperty("totalQuantity", quantity);
        if (action.equals("checkout")) {
            answer.add("url", data.object("bc").get("cartUrl"));
        }
        return answer;
    }

    /** A check this stand-in never passes (licence and brand activation): always an error. */
    private static JsonObject refuse(JsonObject route) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ERROR");
        answer.addProperty("message", route.has("message") ? str(route, "message") : "refused");
        return answer;
    }

    // ---- files ----

    /** templates/&lt;look guid&gt;.zip, collages/&lt;collage guid&gt;.zip, skus/&lt;sku guid&gt;.zip, banners/&lt;banner id&gt;.zip, uploads/&lt;n&gt; and images/&lt;rrggbb&gt;.png[?w=&amp;h=]. */
    private static void serveFile(HttpExchange exchange, String file) throws IOException {
        byte[] body = null;
        String type = "application/zip";
        String name = file.substring(file.indexOf('/') + 1);
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        if (file.startsWith("templates/")) {
            JsonObject look = data.find("looks", "guid", base);
            body = look == null ? null : data.lookZip(look);
        } else if (file.startsWith("collages/")) {
            JsonObject collage = data.find("collages", "guid", base);
            body = collage == null ? null : data.collageZip(collage);
        } else if (file.startsWith("skus/")) {
            JsonObject sku = data.find("skus", "skuGUID", base);
            body = sku == null ? null : data.skuZip(sku);
        } else if (file.startsWith("banners/")) {
            JsonObject banner = data.banner(base);
            body = banner == null ? null : data.bannerZip(banner);
        } else if (file.startsWith("uploads/")) {
            synchronized (UPLOADS) {
                body = UPLOADS.get(name);
            }
            type = "application/octet-stream";
        } else if (file.startsWith("images/")) {
            Map<String, String> size = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), size);
            try {
                body = DataSet.png(base, intParam(size, "w", 96), intParam(size, "h", 96));
                type = "image/png";
            } catch (IOException notAColour) {
                body = null;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- helpers ----

    private static void send(HttpExchange exchange, int code, JsonElement answer) throws IOException {
        String text = answer.toString().replace("{server}", url == null ? "" : url);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static void copyInto(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            to.add(e.getKey(), e.getValue());
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? DataSet.text(o.get(key)) : "";
    }

    private static double number(JsonElement e) {
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException notANumber) {
            return 0;
        }
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        String value = name == null || name.isEmpty() ? null : params.get(name);
        try {
            return value == null || value.isEmpty() ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
