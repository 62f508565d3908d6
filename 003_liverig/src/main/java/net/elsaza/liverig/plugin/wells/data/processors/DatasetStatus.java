package net.elsaza.liverig.plugin.wells.data.processors;

/**
 * Status of a started dataset, as its TaskHandle reports it and DatasetDTO sends it. The static
 * processors run no background task, so a fresh instance has nothing to report beyond being
 * started; DatasetStore gives null for a dataset that is not started.
 */
public class DatasetStatus {
}
