/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * parameter that gives an exported function its result type.
 */
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface TypeParam {
}
