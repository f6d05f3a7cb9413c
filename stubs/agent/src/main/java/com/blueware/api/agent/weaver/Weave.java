// Stand-in for the APM agent's annotation of a class to weave into the library class of the same name.
package com.blueware.api.agent.weaver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Weave {
}
