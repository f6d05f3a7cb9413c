/*
 * Starts an in-memory MongoDB server on a free local port, connects a client to it, and wraps
 * shop.orders in a collection subclass. These are shared by every test in the class. Each test
 * makes a new traced method current, makes the calls and reads back the metric name and rollups.
 * Tests that check rollups set the transaction type first, because the transaction is per thread
 * and stays set from test to test. The last test attaches a handler to the agent logger. It checks
 * that a failure while collecting is logged at FINEST and that the call still returns.
 */
package com.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.AgentBridge;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.operation.BaseWriteOperation;
import com.mongodb.operation.DeleteOperation;
import com.mongodb.operation.InsertOperation;
import com.mongodb.operation.UpdateOperation;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBCollectionTest {

    /**
     * The namespace uses the same collection name as orders, so the write metrics name the same
     * collection.
     */
    private static final MongoNamespace NAMESPACE = new MongoNamespace("shop", "orders");
    private static MongoServer server;
    private static MongoClient client;
    private static DBCollection orders;

    @BeforeClass
    public static void start() {
        server = new MongoServer(new MemoryBackend());
        // bind() with no arguments picks a free port and returns the address to connect to.
        InetSocketAddress address = server.bind();
        client = new MongoClient(new ServerAddress(address));
        orders = collection("orders", client.getDB("shop"));
    }

    @AfterClass
    public static void stop() {
        // The client is closed before the server stops, so it is not left connected to a dead
        // socket.
        client.close();
        server.shutdownNow();
    }

    /**
     * Only getName and getDB are overridden. The recorded names are built from these, and a null
     * db makes collecting fail, as the last test shows.
     */
    private static DBCollection collection(final String name, final DB db) {
        return new DBCollection() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public DB getDB() {
                return db;
            }
        };
    }

    /**
     * Gives the rollup list in the exact order it is recorded, and the list equality checks that
     * order. For example, rollups("find", "allOther") starts with
     * Datastore/statement/MongoDB/orders/find and ends with Datastore/MongoDB/allOther, then
     * Datastore/allOther.
     */
    private static List<String> rollups(String op, String kind) {
        return Arrays.asList("Datastore/statement/MongoDB/orders/" + op, "Datastore/MongoDB/all", "Datastore/all", "Datastore/MongoDB/" + kind, "Datastore/" + kind);
    }

    @Test
    public void findOneIsTracedAsFindWithOtherRollups() {
        // A non-web transaction gives allOther rollups.
        AgentBridge.getAgent().getTransaction().setWebTransaction(false);
        TracedMethod method = OneApm.getAgent().startTracedMethod();
        assertNull(orders.findOne(null, null, null, null));
        // findOne is recorded under the operation name find.
        assertEquals("Datastore/operation/MongoDB/find", method.getMetricName());
        assertEquals(rollups("find", "allOther"), method.getRollupMetricNames());
    }

    @Test
    public void createIndexIsTracedAsCreateIndexWithWebRollups() {
        // A web transaction gives allWeb rollups in place of allOther.
        AgentBridge.getAgent().getTransaction().setWebTransaction(true);
        TracedMethod method = OneApm.getAgent().startTracedMethod();
        orders.createIndex(null, null);
        assertEquals(rollups("createIndex", "allWeb"), method.getRollupMetricNames());
    }

    @Test
    public void writeOperationsAreTracedByType() {
        // The null operation is expected to produce the bare prefix Datastore/operation/MongoDB/
        // with nothing after it.
        List<BaseWriteOperation> operations = Arrays.<BaseWriteOperation>asList(
                new InsertOperation(NAMESPACE, true, WriteConcern.ACKNOWLEDGED, Collections.singletonList(new InsertRequest(new BsonDocument()))),
                new UpdateOperation(NAMESPACE, true, WriteConcern.ACKNOWLEDGED, Collections.singletonList(new UpdateRequest(new BsonDocument(), new BsonDocument(), com.mongodb.bulk.WriteRequest.Type.UPDATE))),
                new DeleteOperation(NAMESPACE, true, WriteConcern.ACKNOWLEDGED, Collections.singletonList(new DeleteRequest(new BsonDocument()))),
                null);
        List<String> names = new ArrayList<String>();
        for (BaseWriteOperation operation : operations) {
            // A new traced method for each operation keeps each name apart from the one before.
            TracedMethod method = OneApm.getAgent().startTracedMethod();
            orders.executeWriteOperation(operation);
            names.add(method.getMetricName());
        }
        // A delete is recorded as remove, not delete.
        assertEquals(Arrays.asList("Datastore/operation/MongoDB/insert", "Datastore/operation/MongoDB/update",
                "Datastore/operation/MongoDB/remove", "Datastore/operation/MongoDB/"), names);
    }

    @Test
    public void aFailureWhileCollectingIsLoggedAndTheCallGoesOn() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = OneApm.getAgent().getLogger();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Level.ALL lets FINEST records reach the handler.
        logger.setLevel(Level.ALL);
        logger.addHandler(handler);
        TracedMethod method = OneApm.getAgent().startTracedMethod();
        // Without a database, collecting fails, yet findOne still returns normally.
        assertNull(collection("orders", null).findOne(null, null, null, null));
        logger.removeHandler(handler);
        // No metric name is set when collecting fails.
        assertNull(method.getMetricName());
        assertEquals(1, records.size());
        assertEquals(Level.FINEST, records.get(0).getLevel());
    }
}
