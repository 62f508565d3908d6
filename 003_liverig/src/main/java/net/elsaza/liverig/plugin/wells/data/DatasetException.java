/*
 * Checked, message-only exception, thrown when a dataset's well name is missing.
 */
package net.elsaza.liverig.plugin.wells.data;

public class DatasetException extends Exception {
    public DatasetException(String message) {
        super(message);
    }
}
