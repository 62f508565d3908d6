/*
 * Defines a collection of observers in which each implementation only has to supply add, remove
 * and a raw iteration. On top of those it builds registration handles and an iteration that wraps
 * each action in SafeConsumer.safeConsumer. It also offers an iteration filtered by type.
 */
package net.elsaza.liverig.plugin.util;

import java.util.function.Consumer;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.guava.base.Preconditions;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;

public interface ObserverCollection<O> {

    boolean addObserver(@NotNull O observer);

    boolean removeObserver(@NotNull O observer);

    @NotNull
    default AutoCloseable registerObserver(@NotNull O observer) throws Exception {
        // If addObserver returns false, checkState throws an IllegalStateException and no handle
        // is returned. Closing the returned handle removes the observer again.
        Preconditions.checkState(addObserver(observer));
        return () -> removeObserver(observer);
    }

    @NotNull
    default Live.Action registerObserver(@NotNull Live live, @NotNull O observer) throws Exception {
        // Gives the removal handle to the Live instance as a described action labelled with the
        // observer's string form.
        return live.describeAction("Registered observer " + observer, registerObserver(observer));
    }

    void unsafeForEach(@NotNull Consumer<? super O> action);

    default void forEach(@NotNull Consumer<? super O> action) {
        unsafeForEach(SafeConsumer.safeConsumer(action));
    }

    /**
     * Observers that are not instances of cls are skipped silently. Matching observers are cast
     * and passed to action.
     */
    default <C> void forEach(@NotNull Class<C> cls, @NotNull Consumer<? super C> action) {
        forEach(observer -> {
            if (cls.isInstance(observer)) {
                action.accept(cls.cast(observer));
            }
        });
    }
}
