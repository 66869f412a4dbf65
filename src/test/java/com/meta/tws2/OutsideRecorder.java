/*
 * Runs a local HTTP server that answers every outside call the program makes. Each request is
 * recorded with its method, path, query, headers and body. It is then answered with the reply
 * registered for its exact path, or with a default 200 JSON. Tests build addresses with url,
 * register replies with reply, read calls back with requests or await, and clear both with reset.
 * The collections are concurrent because the server's thread writes while the test thread reads.
 */
package com.meta.tws2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records the HTTP calls the program makes to outside servers and answers them: with the reply set
 * for the path, else 200 with a body that carries a new id (as messages[0].id and id).
 */
public class OutsideRecorder {

    /**
     * One shared mapper serves every parse.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * A snapshot of one call; json() parses the body again on each call and throws
     * UncheckedIOException when it is not valid JSON.
     */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
        public JsonNode json() {
            return parse(body);
        }
    }

    /**
     * Wraps the checked IOException so the method can be used in assertions and lambdas.
     */
    public static JsonNode parse(String json) {
        try {
            return JSON.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private record Reply(int status, String body) {
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by exact path without the query; one reply per path, the latest registration wins, and
     * it answers every later call until reset.
     */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /**
     * Incremented on every request, including those answered by a registered reply. The first
     * default answer thus carries id "1" and messages[0].id "wamid.1".
     */
    private final AtomicInteger ids = new AtomicInteger();

    private OutsideRecorder() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read fully before the reply is written, so it is recorded whole.
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
                    Map.copyOf(exchange.getRequestHeaders()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            int id = ids.incrementAndGet();
            Reply reply = replies.getOrDefault(path,
                    new Reply(200, "{\"id\":\"" + id + "\",\"messages\":[{\"id\":\"wamid." + id + "\"}]}"));
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer there is no body, so an empty reply body is sent
            // without content; otherwise the exact byte length is declared.
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            // Closing ends the exchange so the client's call completes.
            exchange.close();
        });
        server.start();
    }

    public static OutsideRecorder start() {
        try {
            return new OutsideRecorder();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url(String path) {
        // The port comes from the bound address, because it is known only after the server starts.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void reply(String path, int status, String body) {
        replies.put(path, new Reply(status, body));
    }

    public void reset() {
        requests.clear();
        replies.clear();
        // Reinstalls the token reply so every token call succeeds unless a test overrides it. The
        // id counter is not cleared, so default ids keep rising across resets.
        reply("/keycloak/token", 200, "{\"access_token\":\"access-1\",\"refresh_token\":\"refresh-1\"}");
    }

    /** The calls made so far to this path, oldest first. */
    public List<Request> requests(String path) {
        // Matches the path exactly, so query strings do not split or hide calls.
        return requests.stream().filter(request -> request.path().equals(path)).toList();
    }

    /** The calls to this path once there are at least count of them; a program may call in the background. */
    public List<Request> await(String path, int count) {
        // Waits at most five seconds and then returns whatever is there, which may be fewer than
        // count. A caller's get(0) then fails with an index error rather than a timeout message.
        long deadline = System.currentTimeMillis() + 5000;
        while (requests(path).size() < count && System.currentTimeMillis() < deadline) {
            AppTestBase.pause();
        }
        return requests(path);
    }
}
