/*
 * Observer set that replays existing values to late subscribers. When an observer of the
 * loadedClass subtype is added for the first time, it is called once for each value from the list
 * supplier, so it catches up on what existed before it joined. Other observers are only stored.
 * Iteration through unsafeForEach is wrapped in WarnOnTimeout with the configured timeout.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.elsaza.liverig.plugin.util.ObserverCollection;
import net.elsaza.liverig.plugin.util.WarnOnTimeout;
import net.elsaza.liverig.util.SafeConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Collects observers in a set while automatically executing a method for each observer of an specific subclass.
 */
public class SimpleObserverCollection<O, LO extends O, T> implements ObserverCollection<O>{

    /**
     * Copy-on-write, so iteration sees a snapshot and an observer may add or remove during a
     * callback.
     */
    private final Set<O> observers = new CopyOnWriteArraySet<>();
    private final Supplier<Iterable<? extends T>> list;
    private final Class<LO> loadedClass;
    private final BiConsumer<LO, T> loaded;
    private final WarnOnTimeout warnOnTimeout;

    public SimpleObserverCollection(@NotNull Supplier<Iterable<? extends T>> list,
                                    @NotNull Class<LO> loadedClass,
                                    @NotNull BiConsumer<LO, T> loaded,
                                    long timeout) {
        this.list = list;
        this.loadedClass = loadedClass;
        this.loaded = loaded;
        this.warnOnTimeout = new WarnOnTimeout(timeout);
    }

    public SimpleObserverCollection(@NotNull Supplier<Iterable<? extends T>> list,
                                    @NotNull Class<LO> loadedClass,
                                    @NotNull BiConsumer<LO, T> loaded) {
        // Defaults the timeout to 1000, in whatever unit WarnOnTimeout uses.
        this(list, loadedClass, loaded, 1000L);
    }

    @Override
    public boolean addObserver(@NotNull O observer) {
        boolean added = observers.add(observer);

        // Adding an observer that is already present returns false and does not replay.
        if (added && loadedClass.isInstance(observer)) {
            LO loadedObserver = loadedClass.cast(observer);
            // The supplier is called again on each qualifying add, so the replay reflects the
            // current values; each call goes through SafeConsumer.
            list.get().forEach(SafeConsumer.safeConsumer(value -> loaded.accept(loadedObserver, value)));
        }

        return added;
    }

    @Override
    public boolean removeObserver(@NotNull O observer) {
        // Removal only drops the observer; no callback runs.
        return observers.remove(observer);
    }

    @Override
    public void unsafeForEach(@NotNull Consumer<? super O> action) {
        warnOnTimeout.execute(() -> observers.forEach(action));
    }

}
