/*
 * Stand-in for the host platform's query language (net.elsaza.pipes), which no registry serves: the
 * arguments of a call being compiled, taken one by one.
 */
package net.elsaza.pipes;

import net.elsaza.pipes.types.Metadata;
import net.elsaza.pipes.types.Type;

public interface ArgQueue {
    CompilerContext context();

    Metadata metadata();

    PipeCompiler<?> compiler();

    GroupBy groupBy();

    ArgQueue copyFrom(int index);

    <T> T get(Class<T> cls) throws PipeException;

    <T> Constant<T> constantValue(Type<T> type) throws PipeException;

    <T> ScalarArg<T> scalar(Type<T> type) throws PipeException;

    <T> ExpressionArg<T> expression(Type<T> type) throws PipeException;

    interface Constant<T> {
        T get() throws PipeException;

        T getSafe() throws PipeException;

        T[] array() throws PipeException;
    }

    interface ScalarArg<T> {
        Scalar<T> get() throws PipeException;
    }

    interface ExpressionArg<T> {
        Expression<T> get() throws PipeException;
    }
}
