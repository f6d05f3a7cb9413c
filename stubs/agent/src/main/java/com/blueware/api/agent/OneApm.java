// Stand-in for the APM agent's API: only what the weave classes call, for the example and tests.
package com.blueware.api.agent;

import java.util.logging.Logger;

public final class OneApm {

    private static final OneApm AGENT = new OneApm();
    private static final ThreadLocal<TracedMethod> CURRENT = new ThreadLocal<TracedMethod>();

    public static OneApm getAgent() {
        return AGENT;
    }

    /** What the real agent does on entering a @Trace method: a new traced method becomes the current one. */
    public TracedMethod startTracedMethod() {
        TracedMethod method = new TracedMethod();
        CURRENT.set(method);
        return method;
    }

    public TracedMethod getTracedMethod() {
        return CURRENT.get();
    }

    public Logger getLogger() {
        return Logger.getLogger("com.blueware.agent");
    }
}
