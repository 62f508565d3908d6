/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * compiled scalar value.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Type;

public interface Scalar<T> extends PropertySink {
    Type<T> type();
}
