/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves:
 * compiles query text. The stand-in compiles filters only (see generated.PipesParser.Filter);
 * expressions and pipes give a PipeException.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.ast.AstNode;

public interface PipeCompiler<P> {
    PipeCompiler<P> withContext(CompilerContext context);

    PipeCompiler<P> withModule(Module module);

    /**
     * The compiler of single expressions.
     */
    PipeCompiler<?> expression();

    /**
     * The compiler of filters.
     */
    PipeCompiler<?> filter();

    AstNode parse(String text) throws PipeException;

    ArgQueue compileToQueue(String text) throws PipeException;

    ArgQueue compileToQueue(AstNode node) throws PipeException;

    P compile(String text) throws PipeException;
}
