/*
 * Runs five collection calls against the server named on the command line and prints, for each,
 * the metric name and rollup names recorded for it. The five calls are findOne, createIndex, and
 * an insert, an update and a delete of one document. The full run happens twice: first with the
 * thread's transaction marked as web, then as non-web. trace makes a new traced method current for
 * this thread before each call, so whatever the call records lands on that method. The transaction
 * flag has to be set before the traces it should affect.
 */
package com.mongodb;

import static java.util.Collections.singletonList;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.bulk.WriteRequest;
import com.mongodb.operation.DeleteOperation;
import com.mongodb.operation.InsertOperation;
import com.mongodb.operation.UpdateOperation;

import org.bson.BsonDocument;
import org.bson.BsonInt32;

/**
 * Usage: DatastoreMetricsExample HOST PORT COLLECTION. Makes the woven DBCollection's traced calls,
 * in a web and in a non-web transaction, and prints the metrics that each recorded.
 */
public class DatastoreMetricsExample {

    public static void main(String[] args) {
        MongoClient client = new MongoClient(args[0], Integer.parseInt(args[1]));
        final DB db = client.getDB("example");
        final String name = args[2];
        // Only getName and getDB are overridden. The recorded names are built from these, so a
        // collection named orders shows up as Datastore/statement/MongoDB/orders/find.
        final DBCollection collection = new DBCollection() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public DB getDB() {
                return db;
            }
        };
        // The write operations get their namespace from the same database and collection name, so
        // they hit the collection the other calls use.
        MongoNamespace namespace = new MongoNamespace(db.getName(), name);
        // One {score: 1} document serves all three writes, in this order: it is inserted, replaced
        // by itself, then deleted.
        BsonDocument document = new BsonDocument("score", new BsonInt32(1));
        for (boolean web : new boolean[] {true, false}) {
            // The transaction is held per thread, so this flag only reaches calls made on this
            // thread.
            AgentBridge.getAgent().getTransaction().setWebTransaction(web);
            System.out.println(web ? "web transaction" : "non-web transaction");
            trace("findOne", () -> collection.findOne(new BasicDBObject(), null, null, ReadPreference.primary()));
            trace("createIndex", () -> collection.createIndex(new BasicDBObject("score", 1), new BasicDBObject()));
            trace("insert", () -> collection.executeWriteOperation(new InsertOperation(namespace, true,
                    WriteConcern.ACKNOWLEDGED, singletonList(new InsertRequest(document)))));
            trace("update", () -> collection.executeWriteOperation(new UpdateOperation(namespace, true,
                    WriteConcern.ACKNOWLEDGED, singletonList(new UpdateRequest(document, document, WriteRequest.Type.REPLACE)))));
            trace("delete", () -> collection.executeWriteOperation(new DeleteOperation(namespace, true,
                    WriteConcern.ACKNOWLEDGED, singletonList(new DeleteRequest(document)))));
        }
        client.close();
    }

    /**
     * If body throws, nothing is printed and the exception leaves main before the client is
     * closed.
     */
    private static void trace(String call, Runnable body) {
        TracedMethod method = OneApm.getAgent().startTracedMethod();
        body.run();
        // The metric name prints as null if the call set none; the rollups print as a list, in the
        // order they were added.
        System.out.println("  " + call + ": " + method.getMetricName() + " " + method.getRollupMetricNames());
    }
}
