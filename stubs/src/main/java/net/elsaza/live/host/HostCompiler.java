/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the pipes compiler.
 * The pipes language is not rebuilt: filters compile (checked by
 * net.elsaza.pipes.generated.PipesParser.Filter, the part of a query the stand-in matches), and
 * everything else gives a PipeException.
 */
package net.elsaza.live.host;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.generated.PipesParser;

class HostCompiler<P> implements PipeCompiler<P> {
    private final boolean filter;

    private HostCompiler(boolean filter) {
        this.filter = filter;
    }

    static PipeCompiler<FullPipe> full() {
        return new HostCompiler<>(false);
    }

    @Override
    public PipeCompiler<P> withContext(CompilerContext context) {
        return this;
    }

    @Override
    public PipeCompiler<P> withModule(Module module) {
        return this;
    }

    @Override
    public PipeCompiler<?> expression() {
        return new HostCompiler<Object>(false);
    }

    @Override
    public PipeCompiler<?> filter() {
        return new HostCompiler<TermFilter>(true);
    }

    @Override
    public AstNode parse(String text) throws PipeException {
        throw unsupported();
    }

    @Override
    public ArgQueue compileToQueue(String text) throws PipeException {
        throw unsupported();
    }

    @Override
    public ArgQueue compileToQueue(AstNode node) throws PipeException {
        throw unsupported();
    }

    @Override
    @SuppressWarnings("unchecked")
    public P compile(String text) throws PipeException {
        if (filter)
            return (P) new PipesParser.Filter(text).start();
        throw unsupported();
    }

    private static PipeException unsupported() {
        return new PipeException("The stand-in host does not compile pipes expressions");
    }
}
