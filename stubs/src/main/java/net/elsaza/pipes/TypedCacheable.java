/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * typed value the engine may cache.
 */
package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.Type;

public interface TypedCacheable<T> extends Serializable {
    Type<T> type();
}
