/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * property at a path inside map events ("a->b").
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

public class PropertyGroup implements Property<Object> {
    private final String name;

    public PropertyGroup(MapPropertySource source, Type<?> type, String... path) {
        this.name = String.join("->", path);
    }

    @Override
    public String name() {
        return name;
    }
}
