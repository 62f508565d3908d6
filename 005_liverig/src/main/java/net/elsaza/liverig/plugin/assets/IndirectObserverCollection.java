/*
 * Keeps its own set of observers and copies every add and remove onto an optional target
 * collection, so callers register once while the target can be swapped later.
 * setObserverCollection detaches all known observers from the old target before attaching them to
 * the new one, so each observer sits in at most one target at a time. unsafeForEach walks only the
 * local set and never the target.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes a non-{@linkplain ObserverCollection} collector to be accepted as a {@code ObserverCollection} (using an
 * optional {@code ObserverCollection} that collect other types of observers behind the scenes).
 *
 * <p> The {@code IndirectObserverCollection} is to be used by objects that have both:
 * <ol>
 * <li> an observer collection (to notify changes to the user of that object); and
 * <li> a registrations method that accepts a {@code ObserverCollection}.
 * </ol>
 *
 * <p> Such classes would have direct access to the list of observers, and could follow the observed classes
 * registrations automatically by calling member {@link #setObserverCollection(ObserverCollection)}.
 */
class IndirectObserverCollection<O> implements ObserverCollection<O> {
    /**
     * Copy-on-write set: unsafeForEach is not synchronized and iterates a snapshot, while adds and
     * removes still synchronize on this object.
     */
    private final Set<O> observers = new CopyOnWriteArraySet<>();
    private @Nullable ObserverCollection<O> observerCollection;

    @Override
    public synchronized boolean addObserver(@NotNull O observer){
        // The target receives the observer only when the local set did not already hold it, so a
        // duplicate add never reaches the target twice and returns false.
        if (observers.add(observer)){
            // add only the first time that it is added
            if (observerCollection != null)
                observerCollection.addObserver(observer);
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean removeObserver(@NotNull O observer) {
        // Removing an observer the local set never held returns false and leaves the target
        // untouched.
        if (observers.remove(observer)){
            // remove only if it was previously on the observers
            if (observerCollection != null)
                observerCollection.removeObserver(observer);
            return true;
        }
        return false;
    }

    synchronized void setObserverCollection(@Nullable ObserverCollection<O> observerCollection){
        // Order matters: observers are removed from the old target before the field is replaced;
        // the other way round would leave them on the old target. Passing null detaches them all.
        removeAllObservers();
        this.observerCollection = observerCollection;
        addAllObservers();
    }

    private synchronized void addAllObservers(){
        if (observerCollection != null)
            observers.forEach(observerCollection::addObserver);
    }

    private synchronized void removeAllObservers(){
        if (observerCollection != null)
            observers.forEach(observerCollection::removeObserver);}

    @Override
    public void unsafeForEach(@NotNull Consumer<? super O> action) {
        observers.forEach(action);
    }
}
