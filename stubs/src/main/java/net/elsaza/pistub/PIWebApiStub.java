/*
 * Stand-in for a PI Web API server, which cannot be had here: a small working replacement that
 * serves, under /piwebapi/ on loopback, the four routes the PI fetcher and its data-server web
 * service call, from the data servers, points and recorded values it is given:
 *   GET points?path=...                      -> {"WebId": ...}
 *   GET streams/{webId}/recorded?startTime=... -> {"Items": [{"Timestamp": ..., "Value": ...}, ...]}
 *   GET dataservers?path=...                 -> {"WebId": ...}
 *   GET dataservers/{webId}/points?nameFilter=&startIndex=&maxCount= -> {"Items": [{"WebId", "Name", "Path"}, ...]}
 * An unknown path or WebId answers 404.
 *
 * Start: java -cp CLASSPATH net.elsaza.pistub.PIWebApiStub PORT DATA.json
 * with DATA.json like
 *   {"dataservers": [{"webid": "S1", "path": "\\\\PISRV"}],
 *    "points": [{"webid": "P1", "path": "\\\\PISRV\\SPP",
 *                "values": [{"timestamp": "2024-01-01T00:00:00Z", "value": 1.5}]}]}
 * The base URI to configure is then http://127.0.0.1:PORT/piwebapi
 */
package net.elsaza.pistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class PIWebApiStub implements AutoCloseable {
    private static final String BASE = "/piwebapi/";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    /** Data server path -> WebId. */
    private final Map<String, String> dataServers = new ConcurrentHashMap<>();
    /** Point path -> WebId, in the order given. */
    private final Map<String, String> points = new LinkedHashMap<>();
    /** Point WebId -> recorded values by time. */
    private final Map<String, NavigableMap<Long, Object>> values = new ConcurrentHashMap<>();

    public PIWebApiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The base URI to give the PI fetcher, e.g. http://127.0.0.1:PORT/piwebapi */
    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE.substring(0, BASE.length() - 1);
    }

    public PIWebApiStub dataServer(String webId, String path) {
        dataServers.put(path, webId);
        return this;
    }

    /** A point whose path is its data server's path, a backslash and its name. */
    public synchronized PIWebApiStub point(String webId, String path) {
        points.put(path, webId);
        values.putIfAbsent(webId, new TreeMap<>());
        return this;
    }

    public PIWebApiStub value(String webId, long timestamp, Object value) {
        NavigableMap<Long, Object> recorded = values.get(webId);
        synchronized (recorded) {
            recorded.put(timestamp, value);
        }
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String[] route = uri.getRawPath().substring(BASE.length()).split("/");
            Map<String, String> params = params(uri.getRawQuery());
            Object answer = null;
            if (!"GET".equals(exchange.getRequestMethod())) {
                // every route is a GET
            } else if (route.length == 1 && route[0].equals("points")) {
                answer = webId(pointWebId(params.get("path")));
            } else if (route.length == 1 && route[0].equals("dataservers")) {
                answer = webId(dataServers.get(params.get("path")));
            } else if (route.length == 3 && route[0].equals("streams") && route[2].equals("recorded")) {
                answer = recorded(route[1], params.get("startTime"));
            } else if (route.length == 3 && route[0].equals("dataservers") && route[2].equals("points")) {
                answer = dataServerPoints(route[1], params);
            }
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized String pointWebId(String path) {
        // Paths match exactly here, letter case included, while the real server compares point and
        // data-server paths without regard to case.
        return points.get(path);
    }

    private static Map<String, Object> webId(String webId) {
        if (webId == null) return null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("WebId", webId);
        return answer;
    }

    private Map<String, Object> recorded(String webId, String startTime) {
        NavigableMap<Long, Object> recorded = values.get(webId);
        if (recorded == null) return null;
        // Without startTime every recorded value is returned, and endTime and maxCount are never
        // read, unlike the real server, whose startTime defaults to one day before now, endTime to
        // now and maxCount to 1000. Only a full ISO-8601 time with an offset parses here, so a
        // relative time such as "*-1d" throws, and handle answers that with 400.
        long start = startTime == null ? Long.MIN_VALUE : OffsetDateTime.parse(startTime).toInstant().toEpochMilli();
        List<Object> items = new ArrayList<>();
        synchronized (recorded) {
            for (Map.Entry<Long, Object> entry : recorded.tailMap(start, true).entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Timestamp", Instant.ofEpochMilli(entry.getKey()).toString());
                item.put("Value", entry.getValue());
                items.add(item);
            }
        }
        return items(items);
    }

    private synchronized Map<String, Object> dataServerPoints(String webId, Map<String, String> params) {
        String serverPath = null;
        for (Map.Entry<String, String> entry : dataServers.entrySet()) {
            if (entry.getValue().equals(webId)) serverPath = entry.getKey();
        }
        if (serverPath == null) return null;
        Pattern filter = wildcard(params.getOrDefault("nameFilter", "*"));
        int startIndex = Integer.parseInt(params.getOrDefault("startIndex", "0"));
        int maxCount = Integer.parseInt(params.getOrDefault("maxCount", "1000"));
        List<Object> items = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, String> entry : points.entrySet()) {
            String path = entry.getKey();
            if (!path.startsWith(serverPath + "\\")) continue;
            String name = path.substring(serverPath.length() + 1);
            if (!filter.matcher(name).matches() || index++ < startIndex || items.size() >= maxCount) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("WebId", entry.getValue());
            item.put("Name", name);
            item.put("Path", path);
            items.add(item);
        }
        return items(items);
    }

    private static Map<String, Object> items(List<Object> items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Items", items);
        return answer;
    }

    /** A PI name filter: * for any run of characters, ? for one, case-insensitive. */
    private static Pattern wildcard(String filter) {
        StringBuilder regex = new StringBuilder();
        for (String part : filter.split("(?=[*?])|(?<=[*?])")) {
            if (part.equals("*")) regex.append(".*");
            else if (part.equals("?")) regex.append('.');
            else regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        PIWebApiStub stub = new PIWebApiStub(Integer.parseInt(args[0]));
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            Data data = GSON.fromJson(reader, Data.class);
            for (Data.Server server : data.dataservers) stub.dataServer(server.webid, server.path);
            for (Data.Point point : data.points) {
                stub.point(point.webid, point.path);
                for (Data.Value value : point.values)
                    stub.value(point.webid, OffsetDateTime.parse(value.timestamp).toInstant().toEpochMilli(), value.value);
            }
        }
        System.out.println("PI Web API stand-in at " + stub.uri());
    }

    /** The JSON file main reads. */
    private static class Data {
        List<Server> dataservers = new ArrayList<>();
        List<Point> points = new ArrayList<>();

        static class Server {
            String webid;
            String path;
        }

        static class Point {
            String webid;
            String path;
            List<Value> values = new ArrayList<>();
        }

        static class Value {
            String timestamp;
            Object value;
        }
    }
}
