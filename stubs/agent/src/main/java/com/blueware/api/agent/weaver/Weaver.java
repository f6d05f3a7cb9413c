// Stand-in for the APM agent's weaver: the real agent splices the original body in place of callOriginal.
package com.blueware.api.agent.weaver;

public final class Weaver {

    public static <T> T callOriginal() {
        return null;
    }
}
