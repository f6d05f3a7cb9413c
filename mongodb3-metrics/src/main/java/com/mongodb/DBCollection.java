/*
 * Weaves metric naming into the driver's DBCollection for findOne, createIndex and write
 * operations. Each woven method first takes the agent's current traced method and passes it, with
 * an operation name, to instrument. instrument reads the server address and hands the transaction,
 * collection name and operation to the shared metrics helper. Failures while naming are caught and
 * logged in two places, so the original driver call always runs afterwards and its result or
 * exception is left as it is.
 */
package com.mongodb;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.Trace;
import com.blueware.api.agent.TracedMethod;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;
import com.bw.monitor.transform.metrics.Mongodb3DatastoreMetrics;
import com.mongodb.operation.BaseWriteOperation;
import com.mongodb.operation.DeleteOperation;
import com.mongodb.operation.InsertOperation;
import com.mongodb.operation.UpdateOperation;

import java.util.logging.Level;

@Weave
public abstract class DBCollection {

	private static final Mongodb3DatastoreMetrics DS_METRICS = new Mongodb3DatastoreMetrics("MongoDB");
    
    private static final String OP_FIND = "find";
    
    private static final String OP_INSERT = "insert";
    
    private static final String OP_UPDATE = "update";
    
    private static final String OP_REMOVE = "remove";
    
    private static final String OP_CREATE_INDEX = "createIndex";
    
    /**
     * The address lookup runs before any metric is set, so if it throws, no names are recorded and
     * only a FINEST log entry remains.
     */
    private void instrument(TracedMethod method, String op, DB db) {
    	try {
        	ServerAddress address = db.getMongo().getAddress();
        	DS_METRICS.collectDatastoreMetrics(AgentBridge.getAgent().getTransaction(), method, this.getName(), op,
        			address.getHost(), String.valueOf(address.getPort()));
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINEST, "mongoDB add traceMethod error: {0}", e.getMessage());
        }
    }

    @Trace(leaf = true)
	public DBObject findOne(DBObject query, DBObject fields, DBObject orderBy, ReadPreference readPref) {
        try {
        	TracedMethod method = OneApm.getAgent().getTracedMethod();
        	instrument(method, OP_FIND, this.getDB());
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 add traceMethod error: {0}", e.getMessage());
        }
		// This is outside the try, so the real lookup still runs and its result is returned
		// unchanged even when naming failed.
		return Weaver.callOriginal();
    }

    @Trace(leaf = true)
    public void createIndex(DBObject keys, DBObject options) {
        try {
        	TracedMethod method = OneApm.getAgent().getTracedMethod();
        	instrument(method, OP_CREATE_INDEX, this.getDB());
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 add traceMethod error: {0}", e.getMessage());
        }
		Weaver.callOriginal();
    }

    @Trace(leaf = true)
    WriteResult executeWriteOperation(final BaseWriteOperation operation) {
        try {
        	TracedMethod method = OneApm.getAgent().getTracedMethod();
        	// Map the write operation type to its metric operation name
        	String op = "";
        	if (operation instanceof DeleteOperation) {
        		op = OP_REMOVE;
        	} else if (operation instanceof InsertOperation) {
        		op = OP_INSERT;
        	} else if (operation instanceof UpdateOperation) {
        		op = OP_UPDATE;
        	}
        	instrument(method, op, this.getDB());
        } catch (Exception e) {
            OneApm.getAgent().getLogger().log(Level.FINER, "mongoDB3.0 add traceMethod error: {0}", e.getMessage());
        }
    	return Weaver.callOriginal();
    }

	/**
	 * This supplies the collection segment of the statement metric inside instrument.
	 */
	public abstract String getName();

	/**
	 * Each woven method passes this database to instrument, which reads the server address through
	 * it.
	 */
	public abstract DB getDB();

}
