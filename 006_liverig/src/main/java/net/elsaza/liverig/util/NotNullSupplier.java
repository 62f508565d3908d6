/*
 * A Supplier whose get() is annotated as never returning null.
 */
package net.elsaza.liverig.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullSupplier<T> extends Supplier<T> {

    @Override
    @NotNull
    T get();

}
