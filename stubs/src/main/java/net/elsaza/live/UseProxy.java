/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: marks a web resource
 * the host proxies; the stand-in mounts it as it is.
 */
package net.elsaza.live;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UseProxy {
}
