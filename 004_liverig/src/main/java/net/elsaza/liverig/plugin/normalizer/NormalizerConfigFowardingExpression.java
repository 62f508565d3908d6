/*
 * Registers the pipes function normalizer_config. Its constructor reads the single argument,
 * asking a Hintable argument for its OBJECT form, and compiles the text
 * normalizer_config_impl(@@0) with a MacroModule built from that argument. Every later evaluation
 * is forwarded through delegate() to that compiled expression.
 */
package net.elsaza.liverig.plugin.normalizer;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.ForwardingExpression;
import net.elsaza.pipes.Hintable;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

@Export("normalizer_config")
public class NormalizerConfigFowardingExpression extends ForwardingExpression<Object> {
    private static final long serialVersionUID = 1L;
    private final Expression<Object> impl;

    @SuppressWarnings("unchecked")
    public NormalizerConfigFowardingExpression(ArgQueue queue) throws PipeException {
        Object object = queue.expression(Type.OBJECT).get();
        if (object instanceof Hintable) object = ((Hintable) object).hint(Type.OBJECT);

        impl = (Expression<Object>) queue.compiler()
                .expression()
                .withModule(new MacroModule(object))
                .compileToQueue("normalizer_config_impl(@@0)")
                .expression(Type.OBJECT).get();
    }

    @Override
    public Expression<Object> delegate() {
        return impl;
    }
}
