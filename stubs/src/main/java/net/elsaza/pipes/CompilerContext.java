/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * where a compilation happens.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Metadata;

public interface CompilerContext {
    Metadata metadata();

    FunctionContext functionContext();

    CompilerContext insideFunction(FunctionContext context);
}
