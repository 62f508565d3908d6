/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * help text of an exported function.
 */
package net.elsaza.pipes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Help {
    String description() default "";

    String usage() default "";

    boolean omit() default false;
}
