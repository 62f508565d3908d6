package net.elsaza.liverig.plugin.wells.data_import_goals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory registry of active goals keyed by extension qualifier. Re-registering the same
 * qualifier replaces the earlier goal.
 */
public class DataImportGoalsStore {
    private final Map<String, DataImportGoalsExtensionConfig> dataImportGoals = new ConcurrentHashMap<>();

    synchronized AutoCloseable registerDataImportGoal(DataImportGoalsExtensionConfig dataImportGoal) {
        String qualifier = dataImportGoal.getQualifier();
        dataImportGoals.put(qualifier, dataImportGoal);
        // Removes only while this exact goal is still registered, so closing an older registration
        // leaves a newer goal that reused the same qualifier in place.
        return () -> dataImportGoals.computeIfPresent(qualifier, (k, v) -> v == dataImportGoal ? null : v);
    }

    List<DataImportGoalsExtensionConfig> list() {
        return new ArrayList<>(dataImportGoals.values());
    }
}
