/*
 * Compiles a pipes expression and reports the names of the properties it reads. The expression is
 * parsed to an AST and compiled to an argument queue. The scalar of the requested type is then
 * walked by ImplicitSelectVisitor, which records each property name in first-seen order. If the
 * walk reaches a point where any property may be read, the names are dropped and an empty set
 * comes back.
 */
package net.elsaza.liverig.plugin.util;

import java.util.LinkedHashSet;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Property;
import net.elsaza.pipes.PropertySink;
import net.elsaza.pipes.PropertyVisitor;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

public class PipesUtils {
    private PipesUtils() {}

    @NotNull
    public static PipeCompiler<FullPipe> fullPipeCompiler(@NotNull Live live) throws PipeException {
        return live.pipes().compiler();
    }

    @NotNull
    public static LinkedHashSet<String> parseExpressionAndGetParameters(@NotNull PipeCompiler<FullPipe> pipeCompiler, @NotNull String expression) throws PipeException {
        // Same as the three-argument form, with the result read as Type.OBJECT.
        return parseExpressionAndGetParameters(pipeCompiler, expression, Type.OBJECT);
    }

    @NotNull
    public static LinkedHashSet<String> parseExpressionAndGetParameters(@NotNull PipeCompiler<FullPipe> pipeCompiler, @NotNull String expression, @NotNull Type<?> type) throws PipeException {
        // Null or empty input fails here with a PipeException, before the compiler is used.
        if (Strings.isNullOrEmpty(expression)) {
            throw new PipeException("No expression defined");
        }

        AstNode node = pipeCompiler.expression().parse(expression);
        ArgQueue argQueue = pipeCompiler.expression().compileToQueue(node);
        // The cast expects the compiled scalar to be a PropertySink; any other result ends in a
        // ClassCastException.
        return ImplicitSelectVisitor.visit((PropertySink) argQueue.scalar(type).get());
    }

    public static class ImplicitSelectVisitor extends PropertyVisitor.Empty {
        /**
         * Null means the expression may read any property; once null it stays null for the rest of
         * the walk, and property() adds nothing more.
         */
        private LinkedHashSet<String> properties = new LinkedHashSet<>();

        @NotNull
        public static LinkedHashSet<String> visit(PropertySink object) {
            ImplicitSelectVisitor visitor = new ImplicitSelectVisitor();

            // anyProperty() is called on the visitor that visit returns, and this can clear the
            // names collected so far.
            object.visit(null, visitor).anyProperty();

            // A cleared set becomes an empty one, so an empty result means either that no property
            // or that any property was reached.
            return (visitor.properties == null ? new LinkedHashSet<String>() : visitor.properties);
        }

        @Override
        public PropertyVisitor property(Property<?> property) {
            if(properties != null) {
                String name = property.name();
                properties.add(name);
            }
            return super.property(property);
        }

        @Override
        public PropertyVisitor anyProperty() {
            properties = null;
            return super.anyProperty();
        }
    }
}
