/*
 * Rejects an asset before save when its name is null or empty, or when another asset in the given
 * type base has the same name ignoring case; the empty check runs first.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Locale;
import java.util.Objects;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;

public class UniqueNameAssetObserver implements AssetObserver {

    private static final String EMPTY_NAME_MESSAGE = "Asset name can not be empty";
    private static final String TAKEN_NAME_MESSAGE = "Asset name already taken";

    private final AssetTypeBase base;

    public UniqueNameAssetObserver(AssetTypeBase base) {
        this.base = base;
    }

    @Override
    public void validateAssetBeforeSave(@NotNull Asset asset) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(asset.getName()), EMPTY_NAME_MESSAGE);
        Preconditions.checkArgument(isNameFree(asset), TAKEN_NAME_MESSAGE);
    }

    boolean isNameFree(@NotNull Asset asset) {
        String name = Strings.nullToEmpty(asset.getName()).toLowerCase(Locale.ROOT);
        // Entries with the asset's own id are skipped, so re-saving it passes; e.g. asset 7
        // renamed from "Pump" to "PUMP" is allowed, but another asset named "pump" is not.
        return base.list().stream().noneMatch(it ->
                !Objects.equals(asset.getId(), it.getId())
                        && Objects.equals(name, Strings.nullToEmpty(it.getName()).toLowerCase(Locale.ROOT)));
    }

}
