/*
 * Defines an observer registry. Registering returns a handle whose close removes the observer, and
 * forEach wraps the action with SafeConsumer before the implementation's unsafeForEach runs it.
 */
package net.elsaza.liverig.plugin.util;

import com.google.common.base.Preconditions;

import java.util.function.Consumer;

import net.elsaza.live.Live;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;

public interface ObserverCollection<O> {
    boolean addObserver(@NotNull O observer);

    boolean removeObserver(@NotNull O observer);

    @NotNull
    default AutoCloseable registerObserver(@NotNull O observer) throws Exception {
        // Registering an observer that is already present fails with IllegalStateException instead
        // of returning a second handle.
        Preconditions.checkState(addObserver(observer));
        return () -> removeObserver(observer);
    }

    @NotNull
    default Live.Action registerObserver(@NotNull Live live, @NotNull O observer) throws Exception {
        return live.describeAction("Registered observer " + observer, registerObserver(observer));
    }

    void unsafeForEach(@NotNull Consumer<? super O> action);

    default void forEach(@NotNull Consumer<? super O> action) {
        unsafeForEach(SafeConsumer.safeConsumer(action));
    }

    default <C> void forEach(@NotNull Class<C> cls, @NotNull Consumer<? super C> action) {
        // Observers that are not instances of the given class are skipped.
        forEach(o -> {
            if (cls.isInstance(o)) {
                action.accept(cls.cast(o));
            }
        });
    }
}
