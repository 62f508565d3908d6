/*
 * Implements AssetTypeService by passing whole-asset operations straight to an AssetTypeBase and
 * routing per-part operations to AssetPartService instances looked up by part key. A separate
 * class-keyed map holds the extra services that getPartService hands out. For reads, an unknown
 * part key yields null or an empty list, while setPart rejects it with an exception. Observers are
 * not reachable through this object.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import com.google.common.base.Preconditions;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AssetTypeServiceImpl implements AssetTypeService {
    private final AssetTypeBase base;
    private final Map<String, AssetPartService<?>> parts;
    private final Map<Class<?>, Object> partServices;

    AssetTypeServiceImpl(@NotNull AssetTypeBase base, @NotNull Map<String, AssetPartService<?>> parts, @NotNull Map<Class<?>, Object> partServices) {
        // Each value must be an instance of its class key, which makes the unchecked cast in
        // getPartService sound; a String.class key mapped to an Integer throws
        // IllegalArgumentException here.
        Preconditions.checkArgument(partServices.entrySet().stream().allMatch(e -> e.getKey().isInstance(e.getValue())));

        this.base = base;
        this.parts = parts;
        this.partServices = partServices;
    }

    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Map<String, ?> map) {
        return base.toAssetData(map);
    }

    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Asset asset) {
        return base.toAssetData(asset);
    }

    @NotNull
    @Override
    public Collection<? extends Asset> list() {
        return base.list();
    }

    @Nullable
    @Override
    public Asset get(@NotNull String id) {
        return base.get(id);
    }

    @NotNull
    @Override
    public Asset create() {
        return base.create();
    }

    @NotNull
    @Override
    public String save(@NotNull Asset asset) {
        // The id must be null, meaning not yet assigned, or a positive integer string, so an asset
        // with id "0" or "abc" is rejected before the base sees it.
        Preconditions.checkArgument(AssetUtil.isValidAssetId(asset.getId()));
        return base.save(asset);
    }

    @Override
    public void delete(@NotNull String id) {
        base.delete(id);
    }

    @NotNull
    @Override
    public Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId) {
        return base.assetLoggedSettings(assetId);
    }

    @Nullable
    @Override
    public Asset loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId) {
        return base.loggedAssetById(assetId, settingsId);
    }

    @NotNull
    @Override
    public ObserverCollection<AssetObserver> getObservers() {
        // Always throws, so callers that expect the base's observer collection must register
        // observers through the route named in the message.
        throw new UnsupportedOperationException("Please use AssetService.registerObserver()");
    }

    @NotNull
    @Override
    public String getViewPermission() {
        return base.getViewPermission();
    }

    @NotNull
    @Override
    public String getManagePermission() {
        return base.getManagePermission();
    }

    @NotNull
    @Override
    public String qualifierType() {
        return base.qualifierType();
    }

    @Nullable
    @Override
    public Object toPart(@NotNull String part, @NotNull Map<String, ?> map) {
        AssetPartService<?> partService = parts.get(part);
        return partService != null ? partService.toPart(map) : null;
    }

    @Nullable
    @Override
    public Object getPart(@NotNull String id, @NotNull String part) {
        AssetPartService<?> partService = parts.get(part);
        return partService != null ? partService.getPart(id) : null;
    }

    @Override
    public void setPart(@NotNull String id, @NotNull String part, @Nullable Object data) {
        // The raw type lets the result of getPartClass().cast be passed to setPart without a
        // wildcard capture mismatch.
        AssetPartService partService = parts.get(part);
        if (partService == null) throw new IllegalArgumentException("Unknown asset part " + part);
        // Class.cast lets null through and throws ClassCastException when data is not of the
        // part's class, so a wrong payload fails before the part service is reached.
        partService.setPart(id, partService.getPartClass().cast(data));
    }

    @Nullable
    @Override
    public <T> T getPartService(@NotNull Class<T> serviceClass) {
        // Lookup matches the exact class key only, so asking with a supertype or subtype of a
        // registered class returns null.
        return (T) partServices.get(serviceClass);
    }

    @NotNull
    @Override
    public Collection<SettingLogData> partLoggedSettings(@NotNull String assetId, @NotNull String part) {
        AssetPartService<?> partService = parts.get(part);
        return partService != null ? partService.partLoggedSettings(assetId) : Collections.emptyList();
    }

    @Nullable
    @Override
    public Object loggedPartById(@NotNull String assetId, @NotNull String part, @NotNull Integer settingsId) {
        AssetPartService<?> partService = parts.get(part);
        return partService != null ? partService.loggedPartById(assetId, settingsId) : null;
    }
}
