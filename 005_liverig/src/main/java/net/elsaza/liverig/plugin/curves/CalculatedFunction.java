/*
 * Wraps one calculated curve as a pipes function named calc.<curve name>, acting as its own
 * module. When a query calls it, declare compiles the stored expression once to find the names it
 * reads and takes one call argument per name, in the order found. It then compiles the expression
 * again inside a closure that binds each name to its argument. help shows the same names as the
 * function's signature; getArgs computes them and a one-entry cache holds them briefly.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.Live;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.plugin.util.PipesUtils;
import net.elsaza.pipes.ArgQueue;
import net.elsaza.pipes.CompilerContext;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.FunctionContext;
import net.elsaza.pipes.HelpData;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.Scalar;
import net.elsaza.pipes.ast.AstNode;
import net.elsaza.pipes.ast.RawNode;
import net.elsaza.pipes.types.Type;

public class CalculatedFunction implements Function, Module {
    private final String curveName;
    private final String expression;
    private final Type<?> type;
    private final transient LoadingCache<String, Set<String>> cache;
    private final transient Live.Pipes pipes;

    public CalculatedFunction(String curveName, String expression, Type<?> type, Live.Pipes pipes) {
        this.curveName = curveName;
        this.expression = expression;
        this.type = type;
        this.pipes = pipes;
        // Only one key, name(), is ever used. After two seconds with no reads the entry expires,
        // and the next help call recompiles the expression.
        this.cache = CacheBuilder.newBuilder()
                .maximumSize(1)
                .expireAfterAccess(2, TimeUnit.SECONDS)
                .build(new CacheLoader<String, Set<String>>() {
                    @Override
                    public Set<String> load(String name) {
                        return getArgs();
                    }
                });
    }

    public Object declare(ArgQueue argQueue) throws PipeException {
        // This first compilation, in a fresh function context built from the call's metadata, only
        // finds the names the expression reads.
        CompilerContext outsideContext = argQueue.context().insideFunction(new FunctionContext(argQueue.metadata()));
        Scalar<?> scalar = argQueue.compiler().withContext(outsideContext).expression()
                .compileToQueue(expression)
                .scalar(type)
                .get();

        LinkedHashSet<String> visit = PipesUtils.ImplicitSelectVisitor.visit(scalar);
        Map<String, AstNode> param = new LinkedHashMap<>();
        // Arguments are taken in the order the names were found. For an expression that reads
        // depth and then time, calc.x(a, b) binds depth to a and time to b.
        for (String s : visit) param.put(s, new RawNode(null, argQueue.get(Object.class)));

        return argQueue.compiler().withContext(argQueue.context().insideFunction(
                argQueue.context().functionContext()
                        .makeClosure(this, param, ImmutableMap.of())
           ))
                .compileToQueue(expression)
                .scalar(type)
                .get();
    }

    @Override
    public String name() {
        return "calc." + curveName;
    }

    @Override
    public HelpData help() {
        Set<String> param = cache.getUnchecked(name());
        return new HelpData("function", name(), name() + "(" + Joiner.on(", ").join(param) + ")",
                "Calculated channel " + name(),
                null,
                null,
                "/#/config/calculated-channels",
                null);
    }

    /**
     * Compiles with the plain compiler, typed as OBJECT. Any failure gives an empty set, and help
     * then shows the signature as calc.name().
     */
    private Set<String> getArgs() {
        try {
            return PipesUtils.ImplicitSelectVisitor.visit(pipes.compiler()
                    .expression()
                    .compileToQueue(expression)
                    .scalar(Type.OBJECT)
                    .get());
        } catch (Exception e) {
            return Collections.emptySet();
        }
    }

    public Iterable<Function> functions() {
        return Collections.<Function>singleton(this);
    }
}
