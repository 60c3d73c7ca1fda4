/*
 * Stand-in for the Pollet server (its service can't be reached here): a small HTTP server on this
 * machine, on the JDK's HTTP server, that answers the app's three API calls from what each request
 * carries and prints every request it serves. Compiled with the tests; the launcher starts it.
 */
package pollet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Each request's form body is decoded first, and then any Authorization header beginning with
 * "Basic " is let through, whatever credentials follow. Requests are handled one at a time because
 * serve is synchronized, and they share the pollets map. /api/initialize makes a new random
 * pollet_id only when the given one is unknown. /api/apps-flyer replaces the stored fields only
 * for a known id. Failures apart from 401 and unknown paths come back as HTTP 200, with the error
 * code inside the JSON body.
 */
public class PolletServer {
    /** Attribution recorded by /api/apps-flyer, by pollet_id. */
    private final Map<String, Map<String, String>> pollets = new LinkedHashMap<>();
    private final boolean maintenance;
    private final HttpServer server;

    /** Maintenance is off unless the system property pollet.maintenance is true. */
    public PolletServer(int port) throws IOException {
        maintenance = Boolean.getBoolean("pollet.maintenance");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = formFields(exchange);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean authorized = authorization != null && authorization.startsWith("Basic ");
        System.out.println("[pollet] " + exchange.getRequestMethod() + " " + path + " " + fields
                + " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent")
                + (authorized ? "" : " -> 401, no Basic auth"));
        if (!authorized) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"pollet\"");
            reply(exchange, 401, "{}");
            return;
        }
        switch (path) {
            case "/api/maintenance":
                reply(exchange, 200, "{\"is_maintenance\":" + maintenance + "}");
                break;
            case "/api/initialize":
                initialize(exchange, fields);
                break;
            case "/api/apps-flyer":
                if (pollets.containsKey(fields.get("pollet_id"))) {
                    pollets.put(fields.get("pollet_id"), fields);
                    reply(exchange, 200, result(200, "recorded", fields.get("pollet_id")));
                } else {
                    reply(exchange, 200, result(404, "unknown pollet_id", null));
                }
                break;
            default:
                reply(exchange, 404, result(404, "not found", null));
        }
    }

    private void initialize(HttpExchange exchange, Map<String, String> fields) throws IOException {
        if (isEmpty(fields.get("uuid")) || isEmpty(fields.get("platform"))) {
            reply(exchange, 200, result(400, "uuid and platform are required", null));
            return;
        }
        String polletId = fields.get("pollet_id");
        if (!pollets.containsKey(polletId)) {
            polletId = UUID.randomUUID().toString();
            pollets.put(polletId, new LinkedHashMap<>());
        }
        reply(exchange, 200, result(200, "initialized", polletId));
    }

    private static String result(int code, String message, String polletId) {
        String data = polletId == null ? "null" : "{\"pollet_id\":\"" + polletId + "\"}";
        return "{\"code\":" + code + ",\"message\":\"" + message + "\",\"data\":" + data + "}";
    }

    private static Map<String, String> formFields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] p = pair.split("=", 2);
                fields.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
