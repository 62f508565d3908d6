/*
 * Helps compile pipe expressions and list the properties they read. An expression is parsed,
 * compiled to an argument queue and turned into a scalar of the given type, and a visitor walks
 * it, recording property names in first-seen order. A request for all properties makes the result
 * empty.
 */
package net.elsaza.liverig.plugin.util;

import com.google.common.base.Strings;

import java.util.LinkedHashSet;

import net.elsaza.live.Live;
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
    private PipesUtils() {
        // should not be instantiated
    }

    @NotNull
    public static PipeCompiler<FullPipe> fullPipeCompiler(@NotNull Live live) throws PipeException {
        return live.pipes().compiler();
    }

    /**
     * parse expression and return all implicit declared properties
     */
    @NotNull
    public static LinkedHashSet<String> parseExpressionAndGetParameters(@NotNull PipeCompiler<FullPipe> pipeCompiler, @NotNull String expression) throws PipeException {
        // Defaults the scalar type to Type.OBJECT.
        return parseExpressionAndGetParameters(pipeCompiler, expression, Type.OBJECT);
    }

    /**
     * parse expression and return all implicit declared properties.
     */
    @NotNull
    public static LinkedHashSet<String> parseExpressionAndGetParameters(@NotNull PipeCompiler<FullPipe> pipeCompiler, @NotNull String expression, @NotNull Type<?> type) throws PipeException {
        // Null or empty input fails with PipeException before any parsing.
        if (Strings.isNullOrEmpty(expression)) {
            throw new PipeException("No expression defined");
        }

        // Parsing and compiling both go through the expression compiler, and either step may throw
        // PipeException.
        AstNode node = pipeCompiler.expression().parse(expression);
        ArgQueue argQueue = pipeCompiler.expression().compileToQueue(node);
        // scalar(type).get() yields the property sink that the visitor walks.
        return ImplicitSelectVisitor.visit(argQueue.scalar(type).get());
    }

    public static class ImplicitSelectVisitor extends PropertyVisitor.Empty {
        /**
         * Null marks that every property is wanted; after that, property calls add nothing.
         */
        private LinkedHashSet<String> properties = new LinkedHashSet<>();

        /**
         * Collects all tracked properties from {@code object}. If the object implicitly wants
         * all properties, return an empty set.
         */
        @NotNull
        public static LinkedHashSet<String> visit(PropertySink object) {
            ImplicitSelectVisitor visitor = new ImplicitSelectVisitor();
            object.visit(null, visitor).anyProperty();
            LinkedHashSet<String> properties = visitor.properties;
            // Null, meaning all properties, becomes an empty set, as the method contract states.
            return properties == null ? new LinkedHashSet<>() : properties;
        }

        @Override
        public PropertyVisitor property(Property<?> property) {
            if (properties != null) {
                String name = property.name();
                // LinkedHashSet drops repeated names and keeps first-seen order; e.g. a, b, a
                // gives [a, b].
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
