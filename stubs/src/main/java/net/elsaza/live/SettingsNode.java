/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: one node of the
 * settings tree, holding a JSON value and child nodes.
 */
package net.elsaza.live;

import java.util.List;
import java.util.function.Supplier;

public interface SettingsNode {
    /**
     * The node at the path below this one; a path with a leading "/" is taken from the root.
     */
    SettingsNode cd(String path, Object... args);

    List<SettingsNode> children();

    /**
     * The node's value read as cls, null when unset.
     */
    <T> T get(Class<T> cls);

    void set(Object value);

    /**
     * Removes the node and everything below it.
     */
    void delete();

    String name();

    String path();

    /**
     * The node's value as JSON text, null when unset.
     */
    String raw();

    void flush();

    <T> T withOptions(SettingsOptions options, Supplier<T> body);
}
