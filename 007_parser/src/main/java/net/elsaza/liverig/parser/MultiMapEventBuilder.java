/*
 * Turns the builder calls of each event into plain Java collections. A stack of open containers
 * tracks where the next value goes, a pending name gives its map key, and the first value of the
 * event becomes the root. Each container is attached to its parent when it is opened, so closing
 * one only pops the stack.
 */
package net.elsaza.liverig.parser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one nested map per event, objects as maps and arrays as lists, and hands it to the output
 * when the event ends. An event whose top value is not an object is dropped.
 */
public class MultiMapEventBuilder implements EventBuilder {
    /**
     * Called from endEvent with the root map, once for each event that is kept.
     */
    public interface EventOutput {
        void event(Map<String, Object> data);
    }

    private final EventOutput output;
    private final Deque<Object> containers = new ArrayDeque<>();
    private Object root;
    private String name;

    public MultiMapEventBuilder(EventOutput output) {
        this.output = output;
    }

    @SuppressWarnings("unchecked")
    private void add(Object value) {
        // An empty stack means nothing is open, so the value becomes the root; a later top-level
        // value replaces it.
        Object container = containers.peek();
        if (container == null)
            root = value;
        else if (container instanceof Map)
            ((Map<String, Object>) container).put(name, value);
        else
            ((List<Object>) container).add(value);
        // Cleared so a list item never reuses the last key; a map value written without a name
        // goes under the null key.
        name = null;
    }

    @Override
    public void beginEvent() {
        // Drops any containers an unbalanced previous event left open.
        containers.clear();
        root = null;
        name = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void endEvent() {
        if (root instanceof Map)
            output.event((Map<String, Object>) root);
        root = null;
    }

    @Override
    public void beginObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Added before it is pushed, so it lands in its parent rather than inside itself.
        add(map);
        containers.push(map);
    }

    @Override
    public void endObject() {
        containers.pop();
    }

    @Override
    public void beginArray() {
        List<Object> list = new ArrayList<>();
        add(list);
        containers.push(list);
    }

    @Override
    public void endArray() {
        containers.pop();
    }

    @Override
    public void name(String name) {
        this.name = name;
    }

    @Override
    public void value(String value) {
        add(value);
    }

    @Override
    public void value(double value) {
        add(value);
    }

    @Override
    public void value(long value) {
        add(value);
    }

    @Override
    public void value(boolean value) {
        add(value);
    }

    @Override
    public void nullValue() {
        add(null);
    }
}
