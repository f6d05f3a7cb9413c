// Stand-in for the APM agent's traced method: keeps the metric name and the rollup names it is given.
package com.blueware.api.agent;

import java.util.ArrayList;
import java.util.List;

public class TracedMethod {

    private String metricName;
    private final List<String> rollupMetricNames = new ArrayList<String>();

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public void addRollupMetricName(String rollupMetricName) {
        rollupMetricNames.add(rollupMetricName);
    }

    public String getMetricName() {
        return metricName;
    }

    public List<String> getRollupMetricNames() {
        return rollupMetricNames;
    }
}
