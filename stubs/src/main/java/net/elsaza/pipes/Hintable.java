/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: an
 * expression whose type can be fixed from outside.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

public interface Hintable {
    Object hint(Type<?> type);
}
