/*
 * Callback that is handed a value of type T on close.
 */
package net.elsaza.liverig.protocol;

@FunctionalInterface
public interface CloseNotifier<T> {
    void closed(T exception);
}
