/*
 * Closable handle to a started dataset task; close throws no checked exception.
 */
package net.elsaza.liverig.plugin.wells.data;

import net.elsaza.liverig.plugin.wells.data.processors.DatasetStatus;

public interface TaskHandle extends AutoCloseable {
    @Override
    void close();

    DatasetStatus status();
}
