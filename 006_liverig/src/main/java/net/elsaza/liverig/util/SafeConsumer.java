/*
 * Wraps a Consumer so that any Exception it throws is logged at error level and swallowed instead
 * of reaching the caller; an Error still propagates. Instances come only from the safeConsumer
 * factory.
 */
package net.elsaza.liverig.util;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeConsumer<T> implements Consumer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SafeConsumer.class);

    @NotNull
    private final Consumer<T> consumer;

    private SafeConsumer(@NotNull Consumer<T> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void accept(T t) {
        try {
            consumer.accept(t);
        } catch (Exception e) {
            LOGGER.error("Uncaught exception", e);
        }
    }

    @NotNull
    public static <T> SafeConsumer<T> safeConsumer(@NotNull Consumer<T> consumer) {
        return new SafeConsumer<>(consumer);
    }

}
