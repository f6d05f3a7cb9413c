// Stand-in for the APM agent's bridge: hands out the current thread's transaction.
package com.blueware.monitor.bridge;

public final class AgentBridge {

    private static final AgentBridge AGENT = new AgentBridge();
    private static final ThreadLocal<Transaction> TRANSACTION = ThreadLocal.withInitial(Transaction::new);

    public static AgentBridge getAgent() {
        return AGENT;
    }

    public Transaction getTransaction() {
        return TRANSACTION.get();
    }
}
