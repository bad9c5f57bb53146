/*
 * Stand-in for the Lorvera ad server, which can't be had here: a small working replacement, on the
 * JDK alone, for the three requests the SDK makes and the files an ad points at.
 *   /hmapi/api/adx.do     the ad request: k = ad code, w = width; answers the XML that
 *                         LorveraModalMaker parses, from the ads in ads.properties ("no ad",
 *                         <id>0</id>, for an unknown ad code)
 *   /api/settings.json    the settings request: {"setting": {...}} from the same file
 *   /onAction             tracking: records and prints a, k, c and i
 *   /hmapi/api/click.do   an ad's click link (its url): records and prints k and c, and answers a
 *                         redirect to the ad's landing page (ad.CODE.landing)
 *   /files/NAME           the files under files/ (placeholder creatives)
 * Run: java stubs/LorveraAdServer.java PORT [stubs/ads.properties]; point the SDK at it with
 * LorveraConstant.serverUrl = "http://127.0.0.1:PORT".
 */
package com.lorvera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class LorveraAdServer {

    private final HttpServer server;
    private final Properties ads;
    private final Path files;
    private final AtomicInteger impressions = new AtomicInteger();
    /** Each request's path and query parameters, in arrival order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        LorveraAdServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/ads.properties"));
        System.out.println("Stand-in ad server on " + server.baseUrl());
    }

    public static LorveraAdServer start(int port, Path data) throws IOException {
        Properties ads = new Properties();
        try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
            ads.load(reader);
        }
        return new LorveraAdServer(port, ads, data.toAbsolutePath().getParent().resolve("files"));
    }

    private LorveraAdServer(int port, Properties ads, Path files) throws IOException {
        this.ads = ads;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests whose path ends with the given text. */
    public List<Map<String, String>> requests(String pathEnd) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> request : requests)
                if (request.get("path").endsWith(pathEnd)) found.add(request);
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        params.put("path", path);
        requests.add(params);
        String landing = ads.getProperty("ad." + params.get("k") + ".landing");
        if (path.endsWith("/adx.do")) {
            send(exchange, 200, "text/xml", adXml(params).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/settings.json")) {
            send(exchange, 200, "application/json", settingsJson().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/onAction")) {
            System.out.println("[LorveraAdServer] track a=" + params.get("a") + " k=" + params.get("k") + " c=" + params.get("c") + " i=" + params.get("i"));
            send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/hmapi/api/click.do") && landing != null) {
            System.out.println("[LorveraAdServer] click k=" + params.get("k") + " c=" + params.get("c"));
            exchange.getResponseHeaders().set("Location", landing);
            send(exchange, 302, "text/plain", "Found".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && Files.isRegularFile(files.resolve(path.substring(7)).normalize())
                && files.resolve(path.substring(7)).normalize().startsWith(files)) {
            Path file = files.resolve(path.substring(7)).normalize();
            String type = Files.probeContentType(file);
            send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Every "ad.CODE.NAME" entry becomes the element NAME ("ad.CODE.option.NAME" goes inside
     * <option>), but for landing, which only the click link uses. A value starting with "/" is a
     * path of this server. With a width w the height keeps the ad's proportions.
     */
    private String adXml(Map<String, String> params) {
        String prefix = "ad." + params.get("k") + ".";
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ad>\n");
        if (params.get("k") == null || ads.getProperty(prefix + "type") == null) {
            return xml.append("<id>0</id>\n</ad>\n").toString();
        }
        Map<String, String> ad = new LinkedHashMap<>();
        for (String name : new TreeSet<>(ads.stringPropertyNames()))
            if (name.startsWith(prefix)) ad.put(name.substring(prefix.length()), ads.getProperty(name));
        String w = params.get("w");
        if (w != null && w.matches("\\d+") && Integer.parseInt(w) > 0 && ad.containsKey("width") && ad.getOrDefault("height", "").matches("\\d+")) {
            int width = Integer.parseInt(ad.get("width"));
            ad.put("height", String.valueOf(Integer.parseInt(ad.get("height")) * Integer.parseInt(w) / width));
            ad.put("width", w);
        }
        element(xml, "id", String.valueOf(impressions.incrementAndGet()));
        element(xml, "creativeId", params.get("k"));
        StringBuilder option = new StringBuilder();
        for (Map.Entry<String, String> entry : ad.entrySet()) {
            if (entry.getKey().equals("landing")) continue;
            String value = entry.getValue().startsWith("/") ? baseUrl() + entry.getValue() : entry.getValue();
            if (entry.getKey().startsWith("option.")) element(option, entry.getKey().substring(7), value);
            else element(xml, entry.getKey(), value);
        }
        if (option.length() > 0) xml.append("<option>\n").append(option).append("</option>\n");
        return xml.append("</ad>\n").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The "setting.NAME" entries, numbers as numbers. */
    private String settingsJson() {
        StringBuilder json = new StringBuilder("{\"setting\":{");
        String separator = "";
        for (String name : new TreeSet<>(ads.stringPropertyNames())) {
            if (!name.startsWith("setting.")) continue;
            String value = ads.getProperty(name);
            json.append(separator).append('"').append(name.substring(8)).append("\":")
                .append(value.matches("-?\\d+") ? value : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            separator = ",";
        }
        return json.append("}}").toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
