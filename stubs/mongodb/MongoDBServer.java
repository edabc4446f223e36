package mongodb;

// Stand-in for a MongoDB server, for the MongoDB file store (file_store=mongodb) and the document
// and image conversions that write into it: mongo-java-server, which keeps its databases in memory
// (lost when stopped), listening on 127.0.0.1 only; the port comes from the setting mongodb.port,
// by default 27117, where the nosql-connection "utils" of kingle.xml looks. Runs until stopped.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoDBServer {

    public static void main(String[] args) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", Integer.getInteger("mongodb.port", 27117));
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    }
}
