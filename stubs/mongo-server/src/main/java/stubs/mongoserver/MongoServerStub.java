// Stand-in for a MongoDB server: mongo-java-server with its memory backend, on this machine only.
package stubs.mongoserver;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Usage: MongoServerStub PORT [DB.COLLECTION FILE]. Serves on 127.0.0.1:PORT until stopped, after
 * inserting FILE's JSON documents, one a line, into DB.COLLECTION.
 */
public class MongoServerStub {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        if (args.length > 2) {
            MongoClient client = new MongoClient("127.0.0.1", port);
            String[] names = args[1].split("\\.", 2);
            DBCollection collection = client.getDB(names[0]).getCollection(names[1]);
            for (String line : Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) {
                    collection.insert((DBObject) JSON.parse(line));
                }
            }
            client.close();
        }
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
    }
}
