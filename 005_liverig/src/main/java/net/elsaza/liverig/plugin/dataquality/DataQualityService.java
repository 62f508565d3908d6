/*
 * Reads and writes the data quality parameters in one settings node and notifies registered
 * observers whenever they are replaced. getConfig reads the stored node on every call and falls
 * back to defaults, so the two threshold accessors reflect the latest write. setConfig is
 * synchronized, so a write and its observer notifications finish before another write begins.
 * Callbacks added through registerObserver run after each setConfig.
 */
package net.elsaza.liverig.plugin.dataquality;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.util.BaseObserverCollection;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service that provides access to the global settings of the dataquality plugin
 */
public class DataQualityService {
    private static final String DATAQUALITY = "data-quality";
    private static final String CONFIG = "config";

    private final SettingsNode settingsNode;
    private final ObserverCollection<DataQualitySettingsObserver> observers =
            new BaseObserverCollection<>();

    public DataQualityService(@NotNull Live live){
        // Resolves the data-quality/config node under home once, at construction. Every later read
        // and write uses this same node.
        settingsNode = live.settings().home().cd(DATAQUALITY).cd(CONFIG);
    }

    /**
     * Get global settings
     *
     * @return the settings currently set.
     */
    @NotNull
    public DataQualityParameters getConfig() {
        // Reads are not cached, so a value written by setConfig is visible on the next call.
        DataQualityParameters parameters = settingsNode.get(DataQualityParameters.class);

        // Return default parameters if there's nothing on db
        if (parameters != null)
            return parameters;
        else
            return new DataQualityParameters();
    }

    /**
     * Sets plugin settings
     *
     * @param config settings to be set.
     */
    public synchronized void setConfig(@Nullable DataQualityParameters config) {
        settingsNode.set(config);
        // Observers run after the write has been made, so an observer that calls getConfig reads
        // the new values.
        observers.forEach(((observer) -> observer.onSetConfig()));
    }

    /**
     * Gets minimum time to consider a gap.
     *
     * @return Minimum time in milliseconds.
     */
    public int minimumTimeForGapInMilliseconds() {
        // Each accessor re-reads the node, so two consecutive calls can see different values if
        // setConfig runs between them.
        return getConfig().minimumTimeForGapInMilliseconds();
    }

    /**
     * Gets minimum time to consider a data recover.
     *
     * @return Minimum time in milliseconds.
     */
    public int minimumTimeForRestoreInMilliseconds() {
        return getConfig().minimumTimeForRestoreInMilliseconds();
    }

    public interface DataQualitySettingsObserver {
        void onSetConfig();
    }

    /**
     * Delegates to the shared observer collection, passing the Live instance along with the
     * callback. The callback then runs on every later setConfig.
     */
    public void registerObserver(@NotNull Live live, @NotNull DataQualitySettingsObserver ruleSettingsCallback) throws Exception {
        observers.registerObserver(live, ruleSettingsCallback);
    }

}
