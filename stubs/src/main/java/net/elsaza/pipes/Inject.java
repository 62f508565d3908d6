/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * parameter of an exported function that the engine fills (such as "@@context" or "@@span").
 */
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Inject {
    String value();
}
