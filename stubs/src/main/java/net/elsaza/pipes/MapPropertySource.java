/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * properties of map events.
 */
package net.elsaza.pipes;

public class MapPropertySource {
    public Property<?> property(String name) {
        return () -> name;
    }
}
