/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * values a query refers to as @@0, @@1... The stand-in compiles no expressions, so it keeps none.
 */
package net.elsaza.pipes;

import java.util.Collections;

public class MacroModule implements Module {
    public MacroModule(Object... values) {
    }

    @Override
    public Iterable<Function> functions() {
        return Collections.emptyList();
    }
}
