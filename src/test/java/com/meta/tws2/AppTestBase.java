/*
 * Base for end-to-end tests: the Spring context runs on a random port, stores data in an in-memory
 * MongoDB and sends every outgoing HTTP call to OUTSIDE. Before each test the store is emptied and
 * the recorder reset, so tests do not see each other's data. Helpers build Meta webhook bodies,
 * post JSON, and poll the store for documents written after a request returns.
 */
package com.meta.tws2;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.ReactiveMongoTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The whole application on a random port, against an in-process MongoDB (mongo-java-server) and
 * with every outside server pointed at one recorder.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestBase {

    /**
     * Static, so the server is bound when the class loads, before the context reads
     * spring.data.mongodb.uri; the /tws2 suffix names the database.
     */
    static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    static final String MONGO_URI = MONGO.bindAndGetConnectionString() + "/tws2";
    protected static final OutsideRecorder OUTSIDE = OutsideRecorder.start();

    protected static final String WHATSAPP = "/whatsapp/messages";
    protected static final String DEFAULT_CHANNEL = "45fe8e1646aa61-e0901b1abd129c-68dc0ee3ddd74d";
    protected static final String VENTAS = "4f6e419d3a8b25-6dbdcf5ab9486b-62ec01ee0ab6bc";
    protected static final String COBRANZAS = "6bf1a1f91cd9b8-b7720508e294b9-0d07ec71d2be65";

    /**
     * Runs before the context starts and points each outside service's URL property at a path on
     * the recorder; tsa.api.url keeps its {callbackId} placeholder so TsaApiService's expansion
     * still applies.
     */
    @DynamicPropertySource
    static void outside(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri", () -> MONGO_URI);
        registry.add("whatsapp.api.readmessage.url", () -> OUTSIDE.url(WHATSAPP));
        registry.add("whatsapp.api.templates", () -> OUTSIDE.url("/whatsapp/templates"));
        registry.add("whatsapp.api.media", () -> OUTSIDE.url("/whatsapp/media/{mediaId}"));
        registry.add("whatsapp.api.business.url", () -> OUTSIDE.url("/whatsapp/business"));
        registry.add("botpress.webhook.whatsapp", () -> OUTSIDE.url("/botpress/whatsapp"));
        registry.add("botpress.webhook.web", () -> OUTSIDE.url("/botpress/web"));
        registry.add("lhia.keycloak", () -> OUTSIDE.url("/keycloak"));
        registry.add("lhiaMarcimex.api.sendmessages", () -> OUTSIDE.url("/lhia"));
        registry.add("lhiaflow.api.url", () -> OUTSIDE.url("/lhiaflow"));
        registry.add("tsa.api.url", () -> OUTSIDE.url("/thinkagent/{callbackId}"));
        registry.add("campanas.api.notificacion", () -> OUTSIDE.url("/campaigns"));
        registry.add("credit.form.url", () -> OUTSIDE.url("/credit"));
    }

    @Autowired
    protected WebTestClient client;

    @Autowired
    protected ReactiveMongoTemplate mongo;

    @BeforeEach
    void emptyStoreAndRecorder() {
        // Drops every collection and blocks until the last drop finishes, so each test starts on
        // an empty store even though the server is shared.
        mongo.getCollectionNames().flatMap(mongo::dropCollection).blockLast();
        OUTSIDE.reset();
    }

    /** A Meta webhook body carrying one message of a user named Ana; message is the message's JSON fields. */
    protected static String metaMessage(String from, String message) {
        // Both values go in raw: message must be the inner JSON fields of one message, and the
        // text block ends without a trailing newline.
        return """
                {"object":"whatsapp_business_account","entry":[{"changes":[{"value":{"messaging_product":"whatsapp",
                "contacts":[{"profile":{"name":"Ana"}}],"messages":[{"from":"%s",%s}]}}]}]}""".formatted(from, message);
    }

    protected static String metaText(String from, String text) {
        // The text goes in unescaped, so a quote or backslash in it breaks the JSON.
        return metaMessage(from, "\"id\":\"wamid.in\",\"type\":\"text\",\"text\":{\"body\":\"%s\"}".formatted(text));
    }

    protected WebTestClient.ResponseSpec postJson(String uri, String json) {
        return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(json).exchange();
    }

    /** All documents of a type, once there are at least count of them. */
    protected <T> List<T> stored(Class<T> type, int count) {
        // Polls every 50 ms for up to five seconds; after the deadline it returns whatever is
        // stored, which may be fewer than count, so callers must check the size.
        Supplier<List<T>> all = () -> mongo.findAll(type).collectList().block();
        long deadline = System.currentTimeMillis() + 5000;
        while (all.get().size() < count && System.currentTimeMillis() < deadline) {
            pause();
        }
        return all.get();
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
