/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: an
 * exported function the engine must call every time.
 */
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DoNotOptimize {
}
