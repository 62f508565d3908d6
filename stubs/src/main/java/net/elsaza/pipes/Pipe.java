/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: a
 * compiled pipe (the part of a query after "=>").
 */
package net.elsaza.pipes;

import java.io.Serializable;

import net.elsaza.pipes.types.Metadata;

public interface Pipe extends Serializable, PropertySink {
    boolean split();

    Pipe mapper();

    Pipe reducer();

    Metadata metadata();

    PipeInstance newInstance(Sink sink);
}
