// Stand-in for the APM agent's annotation of a traced method.
package com.blueware.api.agent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Trace {
    boolean leaf() default false;
}
