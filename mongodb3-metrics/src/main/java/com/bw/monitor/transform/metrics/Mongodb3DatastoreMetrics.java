/*
 * Names the metrics for one MongoDB call on a traced method. The method's own metric is set from
 * the operation name. Rollups are then added for the collection plus operation, for MongoDB
 * overall and for all datastores. Each of those is split by whether the current transaction is a
 * web transaction.
 */
package com.bw.monitor.transform.metrics;

import com.blueware.api.agent.TracedMethod;
import com.blueware.monitor.bridge.Transaction;

import java.text.MessageFormat;

public class Mongodb3DatastoreMetrics {

    public static final String METRIC_NAMESPACE = "Datastore/MongoDB";
    public static final String ALL = "Datastore/all";
    public static final String ALL_WEB = "Datastore/allWeb";
    public static final String ALL_OTHER = "Datastore/allOther";
    public static final String MONGODB_ALL = "Datastore/MongoDB/all";
    public static final String MONGODB_ALL_WEB = "Datastore/MongoDB/allWeb";
    public static final String MONGODB_ALL_OTHER = "Datastore/MongoDB/allOther";
    /**
     * The collection fills {0} and the operation fills {1}, so collection "users" with operation
     * "find" gives "Datastore/statement/MongoDB/users/find".
     */
    public static final String STATEMENT_METRIC = "Datastore/statement/MongoDB/{0}/{1}";
    public static final String OPERATION_METRIC = "Datastore/operation/MongoDB/{0}";

    private String dbVendor;

    public Mongodb3DatastoreMetrics(String dbVendor) {
        this.dbVendor = dbVendor;
    }

    public void collectDatastoreMetrics(Transaction tx, TracedMethod method, String collection, String operation, String host, String port) {
        // The operation metric becomes the method's own name, while every other name is only a
        // rollup, so each call yields four or six names in total.
        method.setMetricName(MessageFormat.format(OPERATION_METRIC, operation));
        method.addRollupMetricName(MessageFormat.format(STATEMENT_METRIC, collection, operation));
        method.addRollupMetricName(MONGODB_ALL);
        method.addRollupMetricName(ALL);
        // Exactly one of the web or other pairs is added per call, so the allWeb and allOther
        // totals never both count the same call.
        if (tx.isWebTransaction()) {
            method.addRollupMetricName(MONGODB_ALL_WEB);
            method.addRollupMetricName(ALL_WEB);
        } else {
            method.addRollupMetricName(MONGODB_ALL_OTHER);
            method.addRollupMetricName(ALL_OTHER);
        }
    }

}
