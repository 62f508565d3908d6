/*
 * Keeps a set of observers and runs actions over them under a watchdog that logs a warning when a
 * pass runs long, by default after 1000 ms.
 */
package net.elsaza.liverig.plugin.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class BaseObserverCollection<T> implements ObserverCollection<T> {
    /**
     * Copy-on-write lets observers be added or removed while a pass runs; each pass iterates a
     * snapshot.
     */
    private final Set<T> observers = new CopyOnWriteArraySet<>();
    private final WarnOnTimeout warnOnTimeout;

    public BaseObserverCollection() {
        this(1000);
    }

    public BaseObserverCollection(long timeout) {
        this.warnOnTimeout = new WarnOnTimeout(timeout);
    }

    @Override
    public boolean addObserver(@NotNull T observer) {
        return observers.add(observer);
    }

    @Override
    public boolean removeObserver(@NotNull T observer) {
        return observers.remove(observer);
    }

    @Override
    public void unsafeForEach(@NotNull Consumer<? super T> action) {
        warnOnTimeout.execute(() -> observers.forEach(action));
    }
}
