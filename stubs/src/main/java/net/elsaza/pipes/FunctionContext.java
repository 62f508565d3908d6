/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * names bound inside a function body.
 */
package net.elsaza.pipes;

import java.util.Map;

import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Metadata;

public class FunctionContext {
    public FunctionContext(Metadata metadata) {
    }

    public FunctionContext makeClosure(Function function, Map<String, AstNode> parameters, Map<?, ?> values) {
        return this;
    }
}
