/*
 * Stand-in for the portal's notification API, which can't be had here: a small HTTP server that
 * answers GET /index.php the way BackgroundService.handleResponse reads it, built from the query
 * and from a data file ({"channels": [...], "notifications": [...]}) read at each request.
 * Run with the JDK alone: java stubs/PortalStub.java PORT DATA.json
 */
package org.zalmera.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PortalStub {

    public static final String API = "NotificationApi";
    public static final String VERSION = "4";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("PortalStub: http://127.0.0.1:" + server.getAddress().getPort() + "/index.php, data " + args[1]);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, Path data) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        System.out.println("PortalStub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie: " + cookie);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        if (!API.equals(query.get("v"))) {
            body = "{\"status\":2}";
        } else if (!VERSION.equals(query.get("version"))) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = "{\"status\":3,\"androidAppUrl\":\"http://" + host + "/zalmera.apk\"}";
        } else {
            try {
                // the data file's own object, with the status put in front of its fields
                String fields = Files.readString(data).trim();
                body = "{\"status\":0," + fields.substring(fields.indexOf('{') + 1);
            } catch (IOException e) {
                body = "{\"status\":1}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
