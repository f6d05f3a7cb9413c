// Stand-in for the APM agent's transaction: web or not, as the example or a test sets it.
package com.blueware.monitor.bridge;

public class Transaction {

    private boolean webTransaction;

    public boolean isWebTransaction() {
        return webTransaction;
    }

    public void setWebTransaction(boolean webTransaction) {
        this.webTransaction = webTransaction;
    }
}
