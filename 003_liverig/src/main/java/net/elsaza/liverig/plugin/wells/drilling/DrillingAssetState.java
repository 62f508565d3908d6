/*
 * Extends the asset state with the hole depth entry. getExtraInstance reads the hole_depth state
 * entry into an AssetStateExtra, and putOtherFields later copies that entry's data and unit into
 * the output map. putOtherFields casts without checking, so the Extra it receives must be one
 * built by getExtraInstance.
 */
package net.elsaza.liverig.plugin.wells.drilling;

import java.util.Map;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.SettingsNode;
import net.elsaza.liverig.plugin.assets.AssetState;
import net.elsaza.liverig.plugin.assets.StateEntry;
import net.elsaza.liverig.plugin.curves.ExtraFieldService;
import net.elsaza.liverig.plugin.normalizer.ExtraFieldsSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrillingAssetState extends AssetState {
    private static final String HOLE_DEPTH = "hole_depth";

    public DrillingAssetState(@NotNull SettingsNode stateRoot,
                              @NotNull ExtensionQualifier qualifier,
                              @NotNull AssetState.Observer assetStateObserver,
                              @Nullable ExtraFieldService extraFieldService) {
        super(stateRoot, qualifier, assetStateObserver, extraFieldService);
    }

    @Override
    protected void putOtherFields(@NotNull Map<String, Object> output, @NotNull ExtraFieldsSource.Extra extra) {
        super.putOtherFields(output, extra);
        AssetStateExtra assetStateExtra = (AssetStateExtra) extra;
        // With no hole depth entry, only the base class's fields are written. Data and unit are
        // each added only when non-null, so the output may hold one key without the other.
        if (assetStateExtra.hole_depth == null) {
            return;
        }

        if (assetStateExtra.hole_depth.getData() != null) {
            output.put("hole_depth_value", assetStateExtra.hole_depth.getData());
        }
        if (assetStateExtra.hole_depth.getUom() != null) {
            output.put("hole_depth_uom", assetStateExtra.hole_depth.getUom());
        }
    }

    @Override
    protected boolean isOutsideExtraField(@NotNull String key) {
        // Adds hole_depth to whatever keys the base class already treats as outside the extra
        // fields.
        return super.isOutsideExtraField(key) || HOLE_DEPTH.equals(key);
    }

    private static class AssetStateExtra extends ExtraFieldsSource.Extra {
        @Nullable
        private final StateEntry hole_depth;

        private AssetStateExtra(@Nullable String well_name,
                                @Nullable String wellbore_name,
                                @Nullable Object extra,
                                @Nullable StateEntry hole_depth) {
            super(well_name, wellbore_name, extra);
            this.hole_depth = hole_depth;
        }
    }

    public ExtraFieldsSource.Extra getExtraInstance(@Nullable String well_name,
                                  @Nullable String wellbore_name,
                                  @Nullable Object extra) {
        // The hole depth entry is read once, when the Extra is built, and kept in its final field.
        return new AssetStateExtra(well_name, wellbore_name, extra, get(HOLE_DEPTH, null));
    }
}
