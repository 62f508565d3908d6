/*
 * Keeps one nullable Boolean at the collectors-monitoring/disabled settings node and notifies
 * registered observers after each write. Reads and writes are synchronized on the service
 * instance, so they never interleave, and observers run while that lock is still held.
 */
package net.elsaza.liverig.plugin.collectors;

import net.elsaza.live.Live;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.util.BaseObserverCollection;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectorService {

    @NotNull
    private final SettingsNode settingsNode;
    private final ObserverCollection<CollectorSettingsObserver> observers = new BaseObserverCollection<>();

    public CollectorService(@NotNull SettingsRoot settings) {
        this.settingsNode = settings.home().cd("collectors-monitoring").cd("disabled");
    }

    public synchronized boolean getCollectorsFeatureDisabled() {
        Boolean disabled = settingsNode.get(Boolean.class);
        // A missing or null setting counts as enabled. Only an explicit true disables the feature.
        return Boolean.TRUE.equals(disabled);
    }

    public synchronized void setCollectorsFeatureDisabled(@Nullable Boolean disabled) {
        settingsNode.set(disabled);
        observers.forEach(CollectorSettingsObserver::onSetConfig);
    }

    public void registerObserver(@NotNull Live live, @NotNull CollectorSettingsObserver collectorSettingsObserver) throws Exception {
        observers.registerObserver(live, collectorSettingsObserver);
    }

    /**
     * Called with no arguments after every set, including one that stores null or an unchanged
     * value.
     */
    public interface CollectorSettingsObserver {
        void onSetConfig();
    }

}
