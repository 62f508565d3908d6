/*
 * Combines Iterator with AutoCloseable so that iteration can run inside try-with-resources.
 */
package net.elsaza.liverig.plugin.wells.utils;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
}
