/*
 * Provides the pipes expression curve_extra(x). It compiles to curve_extra_impl applied to the
 * same argument and forwards all evaluation to that compiled call.
 */
package net.elsaza.liverig.plugin.curves;

import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Expression;
import net.elsaza.pipes.ForwardingExpression;
import net.elsaza.pipes.Hintable;
import net.elsaza.pipes.MacroModule;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.types.Type;

@Export("curve_extra")
public class CurveExtraExpression
        extends ForwardingExpression<Object>
{
    private static final long serialVersionUID = 1L;

    private final Expression<Object> impl;

    public CurveExtraExpression(ArgQueue queue) throws PipeException
    {
        Object expression = queue.<Object>expression(Type.OBJECT).get();
        // Where the argument accepts a hint, its type is fixed as OBJECT before it is spliced into
        // the macro.
        if (expression instanceof Hintable)
            expression = ((Hintable)expression).hint((Type)Type.OBJECT);

        // @@0 stands for the first element of the MacroModule array, which is the argument
        // expression.
        impl = queue.compiler().expression().withModule(new MacroModule(new Object[]{expression}))
            .compileToQueue("curve_extra_impl(@@0)")
            .expression((Type)Type.OBJECT)
            .get();
    }

    public Expression<Object> delegate() {
        return impl;
    }
}
