/*
 * StubAdServer: a stand-in for the AdMixer ad server, which can't be had here. It answers the
 * SDK's requests (media configuration, ad requests, logs, monitoring, trackers, a landing page
 * and media files) from its data file, stub.properties, and the creative and media files next to
 * it, all read from the classpath so tests can run it in-process. It listens on 127.0.0.1 only
 * and records every request it receives. Java 17 JDK only: com.sun.net.httpserver.
 */
package com.mitetix.admixer.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubAdServer {

    private static final String RESOURCES = "/com/mitetix/admixer/stub/";
    private static final String OK_JSON = "{\"error_code\":0,\"error_msg\":\"\"}";
    private static final List<String> UNIT_FIELDS =
            List.of("adformat", "size", "width", "height", "interstitial", "interval", "video_type", "video_placement");
    private static final List<String> NUMBER_FIELDS = List.of("width", "height", "interstitial", "interval");

    private final Properties data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new ArrayList<>();

    private StubAdServer(Properties data, HttpServer server, ExecutorService executor) {
        this.data = data;
        this.server = server;
        this.executor = executor;
    }

    /** Binds 127.0.0.1 on the given port (0 = a free port) and returns the running server. */
    public static StubAdServer start(int port) throws IOException {
        Properties data = new Properties();
        try (InputStream in = resource("stub.properties")) {
            if (in == null) throw new IOException("stub.properties not found on the classpath");
            data.load(in);
        }
        ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-ad-server");
            thread.setDaemon(true);
            return thread;
        });
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubAdServer stub = new StubAdServer(data, server, executor);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        // The JDK's dispatcher thread takes its daemon flag from the thread that starts the
        // server, so start it from a daemon thread: a test that forgets stop() can still exit.
        Thread starter = new Thread(server::start, "stub-ad-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String mediaKey() {
        return data.getProperty("media_key", "");
    }

    /** Every request so far, in order: raw path, "?query" if any, and " " + body for a POST. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(path + (query == null ? "" : "?" + query) + ("POST".equals(method) ? " " + body : ""));
            }
            Map<String, String> params = parseQuery(query);
            boolean get = "GET".equals(method);
            if (get && path.equals("/sdk/v3/media_conf")) {
                send(exchange, 200, "application/json; charset=utf-8", mediaConf(params));
            } else if (get && path.equals("/sdk/ad_req")) {
                send(exchange, 200, "application/json; charset=utf-8", ad(params));
            } else if ((get && path.equals("/sdk/log")) || ("POST".equals(method) && path.equals("/sdk/monitor"))) {
                send(exchange, 200, "application/json; charset=utf-8", OK_JSON);
            } else if (get && path.startsWith("/track/")) {
                send(exchange, 200, "text/plain; charset=utf-8", "OK");
            } else if (get && path.equals("/landing")) {
                send(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>Stub landing</title></head><body><h1>Stub landing page</h1>"
                        + "<p>You followed an ad from the stand-in ad server.</p></body></html>");
            } else if (get && path.startsWith("/media/")) {
                sendMedia(exchange, path.substring("/media/".length()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (IOException | RuntimeException e) {
            // The exchange may already be half answered; log it so a broken reply is visible.
            System.err.println("StubAdServer: " + e);
        }
    }

    private String mediaConf(Map<String, String> params) {
        if (!mediaKey().equals(params.get("media_key"))) {
            return error(1001, "unknown media_key: " + params.getOrDefault("media_key", ""));
        }
        String wanted = params.get("adunit_ids");
        List<String> wantedIds = wanted == null ? null : Arrays.asList(wanted.split("\\s*,\\s*"));
        StringBuilder units = new StringBuilder();
        for (String id : adUnitIds()) {
            if (wantedIds != null && !wantedIds.contains(id)) continue;
            units.append(units.length() == 0 ? "" : ",").append("{\"adunit_id\":").append(quote(id));
            for (String field : UNIT_FIELDS) {
                String value = unit(id, field);
                units.append(',').append(quote(field)).append(':')
                        .append(NUMBER_FIELDS.contains(field) ? number(value) : quote(value));
            }
            units.append('}');
        }
        return "{\"error_code\":0,\"error_msg\":\"\",\"body\":{"
                + "\"sdk_bg\":" + number(data.getProperty("sdk_bg"))
                + ",\"rtb_close_delay\":" + number(data.getProperty("rtb_close_delay"))
                + ",\"monitoring_type\":1,\"monitoring_url\":" + quote(baseUrl() + "/sdk/monitor")
                + ",\"adunits\":[" + units + "]}}";
    }

    private String ad(Map<String, String> params) throws IOException {
        String id = params.getOrDefault("adunit_id", "");
        if (!mediaKey().equals(params.get("media_key"))) {
            return error(4004, "unknown media_key for ad unit " + id);
        }
        if (!adUnitIds().contains(id)) {
            return error(4004, "unknown ad unit: " + id);
        }
        String creative = unit(id, "creative");
        if (creative.isEmpty()) {
            return error(4004, "no ad for ad unit: " + id);
        }
        if (creative.equals("-")) {
            // A reply that succeeds but carries no ad markup.
            return "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"dsp_name\":\"stub-dsp\"}}";
        }
        byte[] bytes = readResource(creative);
        if (bytes == null) {
            return error(4004, "creative " + creative + " of ad unit " + id + " is missing");
        }
        String adm = new String(bytes, StandardCharsets.UTF_8).replace("${base}", baseUrl());
        return "{\"error_code\":0,\"error_msg\":\"\",\"body\":{\"adm\":" + quote(adm)
                + ",\"dsp_name\":\"stub-dsp\"}}";
    }

    private void sendMedia(HttpExchange exchange, String name) throws IOException {
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".xml") ? "application/xml" : null;
        byte[] bytes = type == null || !name.matches("[A-Za-z0-9_-]+\\.[a-z0-9]+") ? null : readResource(name);
        if (bytes == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found");
        } else {
            send(exchange, 200, type, bytes);
        }
    }

    private List<String> adUnitIds() {
        List<String> ids = new ArrayList<>();
        for (String id : data.getProperty("adunits", "").split(",")) {
            if (!id.isBlank()) ids.add(id.trim());
        }
        return ids;
    }

    private String unit(String id, String field) {
        return data.getProperty("adunit." + id + "." + field, "").trim();
    }

    private static String number(String value) {
        try {
            return String.valueOf(Long.parseLong(value == null ? "" : value.trim()));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":" + quote(message) + "}";
    }

    /** A JSON string literal for the given text. */
    static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text; // the SDK does not encode every value; keep a malformed one as sent
        }
    }

    private static InputStream resource(String name) {
        return StubAdServer.class.getResourceAsStream(RESOURCES + name);
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = resource(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        StubAdServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        String base = stub.baseUrl();
        System.out.println("AdMixer stand-in ad server running at " + base);
        System.out.println("media key: " + stub.mediaKey());
        System.out.println("Point com.mitetix.admixer.common.Constants at it:");
        System.out.println("  baseUrl      = " + base);
        System.out.println("  mediaConfUrl = " + base + "/sdk/v3/media_conf");
        System.out.println("  adReqUrl     = " + base + "/sdk/ad_req");
        System.out.println("  logUrl       = " + base + "/sdk/log");
        System.out.println("(monitoring_url in the media configuration is " + base + "/sdk/monitor)");
        new CountDownLatch(1).await(); // runs until killed
    }
}
