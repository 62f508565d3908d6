/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a web method that
 * only users holding one of these permissions may call.
 */
package net.elsaza.live;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface NeedsAuthority {
    String[] value();
}
