package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the HTTP stand-ins share: a JDK HttpServer on 127.0.0.1 that prints every request it
 * receives (method, path, body) and answers JSON.
 */
final class Http {

    static final ObjectMapper JSON = new ObjectMapper();

    record Reply(int status, Object body) {
        static Reply ok(Object body) {
            return new Reply(200, body);
        }

        static Reply error(int status, String message) {
            return new Reply(status, Map.of("error", Map.of("message", message, "code", status)));
        }
    }

    interface Route {
        Reply answer(HttpExchange exchange, String body) throws Exception;
    }

    static HttpServer serve(String name, int port, Route route) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            System.out.printf("[%s] %s %s %s%n", name, exchange.getRequestMethod(), exchange.getRequestURI(), body);
            Reply reply;
            try {
                reply = route.answer(exchange, body);
            } catch (Exception e) {
                reply = Reply.error(400, String.valueOf(e.getMessage()));
            }
            byte[] out = reply.body() == null ? new byte[0] : JSON.writeValueAsBytes(reply.body());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.printf("[%s] listening on http://127.0.0.1:%d%n", name, port);
        return server;
    }

    static JsonNode json(String body) throws IOException {
        return JSON.readTree(body.isEmpty() ? "{}" : body);
    }

    /**
     * A form or query string as a map, decoded.
     */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static JsonNode resource(String name) throws IOException {
        try (InputStream in = Http.class.getResourceAsStream("/" + name)) {
            return JSON.readTree(in);
        }
    }

    private Http() {
    }
}
