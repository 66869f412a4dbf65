package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the MongoDB server: mongo-java-server with its in-memory backend on
 * 127.0.0.1:27017. What it stores is lost when it stops.
 */
final class MongoStandIn {

    static MongoServer start() {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 27017);
        System.out.println("[mongodb] listening on mongodb://127.0.0.1:27017");
        return server;
    }

    private MongoStandIn() {
    }
}
