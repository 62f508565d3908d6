/*
 * Holds an asset's state map as one part of the data that describes an asset.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the states of the asset when the asset is part of an assetData.
 */
public class AssetStatePart {
    /**
     * Keyed by state key, then by level; stays null when the no-argument constructor is used.
     */
    private Map<String, EnumMap<StateEntry.Level, StateEntry>> state;

    /**
     * Create empty instance of AssetStatePart
     */
    public AssetStatePart() {
    }

    /**
     * Create instance with defined state
     * @param state the state to be set
     */
    public AssetStatePart(final Map<String, EnumMap<StateEntry.Level, StateEntry>> state) {
        // Stores the given map without copying it.
        this.state = state;
    }

    /**
     * Get the state stored in this instance
     * @return current state
     */
    public Map<String, EnumMap<StateEntry.Level, StateEntry>> getState() {
        return state;
    }
}
