/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * marks a class or method that the language offers under a name.
 */
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Export {
    String value() default "";
}
