/*
 * Guards an AssetTypeService for web callers: reads by id need view permission and save, delete
 * and setPart need manage permission from an AssetPerspectivePermission, checked before
 * delegating, with refusals raised as the HTTP exceptions of WebService. Lists and search results
 * are filtered instead of failing. Part services from getPartService are wrapped in inner classes
 * that run the same checks through the outer instance, while unsafeGetPartService hands them out
 * unwrapped. Instances come from the get factory or the constructor.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.elsaza.live.ExtensionQualifier;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartService;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessRequest;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessStatus;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.util.ObserverCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebAssetTypeService extends WebService implements AssetTypeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebAssetTypeService.class);
    /**
     * The wrapped service every call is delegated to; results pass through unchanged except where
     * a check or filter below applies.
     */
    private final AssetTypeService assetTypeService;
    private final AssetPerspectivePermission assetPerspectivePermission;

    public WebAssetTypeService(@NotNull AssetTypeService assetTypeService,
                               @NotNull AssetPerspectivePermission assetPerspectivePermission) {
        this.assetTypeService = assetTypeService;
        this.assetPerspectivePermission = assetPerspectivePermission;
    }

    /**
     * Resolves the type's service by name and throws NotFound, a 404 with a JSON message, when
     * none exists, so a wrapper never holds null.
     */
    @NotNull
    public static WebAssetTypeService get(@NotNull AssetService assetService, @NotNull String type,
                                          @NotNull AssetPerspectivePermission assetPerspectivePermission) {
        final AssetTypeService service = assetService.get(type);
        if (service == null)
            throw new NotFound("Service not found for " + type + ".");
        return new WebAssetTypeService(service, assetPerspectivePermission);
    }

    /**
     * A null asset gives 404 and a denied user 403; returning the asset lets a caller check and
     * use it in one expression, as get does.
     */
    @NotNull
    public Asset checkCanView(@Nullable Asset asset) {
        if (asset == null)
            throw new NotFound("Asset not found.");

        if (!assetPerspectivePermission.userCanView(asset, assetTypeService))
            throw new Forbidden();

        return asset;
    }

    /**
     * Same shape as checkCanView, but asks for manage permission; save applies it to the asset
     * object the caller passed in.
     */
    @NotNull
    public Asset checkCanManage(@Nullable Asset asset) {
        if (asset == null)
            throw new NotFound("Asset not found.");

        if (!assetPerspectivePermission.userCanManage(asset, assetTypeService))
            throw new Forbidden();

        return asset;
    }

    /**
     * A null id is a 404 without any lookup; otherwise the asset is fetched from the wrapped
     * service and passed to the asset check.
     */
    public void checkCanView(@Nullable String id) {
        if (id == null)
            throw new NotFound();

        this.checkCanView(this.assetTypeService.get(id));
    }

    /**
     * Manage counterpart used by delete, setPart and the write methods of the part wrappers.
     */
    public void checkCanManage(@Nullable String id) {
        if (id == null)
            throw new NotFound();

        this.checkCanManage(this.assetTypeService.get(id));
    }

    /**
     * Conversion only, with no permission check; both overloads delegate directly.
     */
    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Map<String, ?> map) {
        return this.assetTypeService.toAssetData(map);
    }

    @NotNull
    @Override
    public AssetData toAssetData(@NotNull Asset asset) {
        return this.assetTypeService.toAssetData(asset);
    }

    /**
     * Filters instead of checking, so assets the user may not view are left out without an error.
     */
    @NotNull
    @Override
    public Collection<? extends Asset> list() {
        return this.assetPerspectivePermission.filterByUserCanView(this.assetTypeService.list(), this.assetTypeService);
    }

    /**
     * Unlike list, an asset the user may not view raises 403 here instead of being omitted.
     */
    @NotNull
    @Override
    public Asset get(@NotNull String id) {
        return this.checkCanView(this.assetTypeService.get(id));
    }

    /**
     * No check here; manage permission applies when the new asset reaches save.
     */
    @NotNull
    @Override
    public Asset create() {
        return this.assetTypeService.create();
    }

    @NotNull
    @Override
    public String save(@NotNull Asset asset) {
        // The check sits before the try, so its 404 or 403 is not rewritten; any exception from
        // the wrapped save becomes a 400 carrying that exception's message.
        this.checkCanManage(asset);
        try {
            return this.assetTypeService.save(asset);
        } catch (Exception e) {
            throw new BadRequest(e);
        }
    }

    @Override
    public void delete(@NotNull String id) {
        // The check looks up the stored asset by id, so an unknown or hidden id fails before the
        // wrapped delete runs.
        this.checkCanManage(id);
        this.assetTypeService.delete(id);
    }

    @NotNull
    @Override
    public Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId) {
        // Reading the settings log of an asset needs only view permission; loggedAssetById below
        // follows the same rule.
        this.checkCanView(assetId);
        return this.assetTypeService.assetLoggedSettings(assetId);
    }

    @Nullable
    @Override
    public Asset loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId) {
        this.checkCanView(assetId);
        return this.assetTypeService.loggedAssetById(assetId, settingsId);
    }

    @NotNull
    @Override
    public ObserverCollection<AssetObserver> getObservers() {
        // Always throws, so code holding this wrapper cannot reach the wrapped service's observers
        // through it.
        throw new UnsupportedOperationException("Please use AssetService.registerObserver()");
    }

    @NotNull
    @Override
    public String getViewPermission() {
        return this.assetTypeService.getViewPermission();
    }

    @NotNull
    @Override
    public String getManagePermission() {
        return this.assetTypeService.getManagePermission();
    }

    @NotNull
    @Override
    public String qualifierType() {
        return this.assetTypeService.qualifierType();
    }

    @NotNull
    @Override
    public ExtensionQualifier qualifier(String id) {
        // Checked by id, so a qualifier is only handed out for an asset the user may view.
        this.checkCanView(id);
        return this.assetTypeService.qualifier(id);
    }

    @Nullable
    @Override
    public Object toPart(@NotNull String part, @NotNull Map<String, ?> map) {
        // Only converts a map into a part object without touching a stored asset, so no check is
        // made.
        return this.assetTypeService.toPart(part, map);
    }

    @Nullable
    @Override
    public Object getPart(@NotNull String id, @NotNull String part) {
        // Reading a part needs view permission; setPart below needs manage.
        this.checkCanView(id);
        return this.assetTypeService.getPart(id, part);
    }

    @Override
    public void setPart(@NotNull String id, @NotNull String part, @Nullable Object data) {
        this.checkCanManage(id);
        this.assetTypeService.setPart(id, part, data);
    }

    @Nullable
    @Override
    public <T> T getPartService(@NotNull Class<T> serviceClass) {
        // A part service the wrapped service lacks stays null; a found one is wrapped, and that
        // step itself gives null for classes it does not know.
        T partService = this.assetTypeService.getPartService(serviceClass);
        if (partService == null)
            return null;

        return getPartServiceWrapper(serviceClass, partService);
    }

    /**
     * Matches the requested class with equals, so only the five listed interfaces are wrapped; any
     * other class, subtypes included, logs a warning and casts null, giving null. For example
     * AssetStateService.class yields a WebStateService over the found service, and the cast
     * succeeds because each wrapper implements the class it was matched on.
     */
    @Nullable
    private <T> T getPartServiceWrapper(@NotNull Class<T> serviceClass, @NotNull T partService) {
        Object wrapper = null;
        if (AssetStateService.class.equals(serviceClass)) {
            wrapper = new WebStateService((AssetStateService) partService);
        } else if (AssetNormalizerService.class.equals(serviceClass)) {
            wrapper = new WebNormalizerService((AssetNormalizerService) partService);
        } else if (AssetReferencesService.class.equals(serviceClass)) {
            wrapper = new WebReferenceService((AssetReferencesService) partService);
        } else if (AssetSearchService.class.equals(serviceClass)) {
            wrapper = new WebSearchService((AssetSearchService) partService);
        } else if (FavoritesPartService.class.equals(serviceClass)) {
            wrapper = new WebFavoriteService((FavoritesPartService) partService);
        } else {
            //whitelist
            LOGGER.warn("Unsafe part service {}, use unsafeGetPartService instead", partService.getClass().getSimpleName());
        }
        return serviceClass.cast(wrapper);
    }

    /**
     * Returns the wrapped part service with no wrapper, so none of the permission checks in this
     * class apply to calls made on it.
     */
    @Nullable
    public <T> T unsafeGetPartService(@NotNull Class<T> serviceClass) {
        return this.assetTypeService.getPartService(serviceClass);
    }

    @NotNull
    @Override
    public Collection<SettingLogData> partLoggedSettings(@NotNull String assetId, @NotNull String part) {
        this.checkCanView(assetId);
        return this.assetTypeService.partLoggedSettings(assetId, part);
    }

    @Nullable
    @Override
    public Object loggedPartById(@NotNull String assetId, @NotNull String part, @NotNull Integer settingsId) {
        this.checkCanView(assetId);
        return this.assetTypeService.loggedPartById(assetId, part, settingsId);
    }


    /**
     * Inner wrappers share the outer instance's permission and wrapped service; unqualified
     * checkCanView calls resolve to the outer methods.
     */
    private class WebReferenceService implements AssetReferencesService {

        @NotNull
        private final AssetReferencesService assetReferencesService;

        public WebReferenceService(@NotNull AssetReferencesService referencesService) {
            this.assetReferencesService = referencesService;
        }

        @Override
        public void includeReferences(@NotNull AssetData assetData, @NotNull Asset asset) {
            checkCanView(asset);
            this.assetReferencesService.includeReferences(assetData, asset);
        }
    }

    private class WebSearchService implements AssetSearchService {

        @NotNull
        private final AssetSearchService searchService;

        public WebSearchService(@NotNull AssetSearchService searchService) {
            this.searchService = searchService;
        }

        /**
         * Search results are filtered like list, so hits the user may not view are dropped
         * silently.
         */
        @NotNull
        @Override
        public Collection<? extends Asset> search(@Nullable List<List<String>> terms, @Nullable Map<String, List<String>> filters, @Nullable List<String> flags) {
            return WebAssetTypeService.this.assetPerspectivePermission
                    .filterByUserCanView(this.searchService.search(terms, filters, flags), WebAssetTypeService.this.assetTypeService);
        }
    }

    private class WebStateService implements AssetStateService {

        @NotNull
        private final AssetStateService assetStateService;


        public WebStateService(@NotNull AssetStateService stateService) {
            this.assetStateService = stateService;
        }

        @NotNull
        @Override
        public Map<String, EnumMap<StateEntry.Level, StateEntry>> listState(@NotNull String id) {
            WebAssetTypeService.this.checkCanView(id);
            return this.assetStateService.listState(id);
        }

        @Nullable
        @Override
        public StateEntry getState(@NotNull String id, @NotNull String key, @Nullable StateEntry.Level level) {
            WebAssetTypeService.this.checkCanView(id);
            return this.assetStateService.getState(id, key, level);
        }

        /**
         * Writing state needs manage permission; an UnsupportedOperationException from the wrapped
         * service becomes a bare 400, while other exceptions pass through unchanged.
         */
        @Override
        public void setState(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level, @Nullable StateEntry value) {
            WebAssetTypeService.this.checkCanManage(id);
            try {
                this.assetStateService.setState(id, key, level, value);
            } catch (UnsupportedOperationException e) {
                throw new BadRequest();
            }
        }

        @NotNull
        @Override
        public Collection<SettingLogData> stateLoggedSettings(@NotNull String id, @NotNull String key, @NotNull StateEntry.Level level) {
            WebAssetTypeService.this.checkCanView(id);
            return this.assetStateService.stateLoggedSettings(id, key, level);
        }

        @Nullable
        @Override
        public StateEntry loggedStateById(@NotNull String assetId, @NotNull String key, @NotNull StateEntry.Level level, @NotNull Integer settingsId) {
            WebAssetTypeService.this.checkCanView(assetId);
            return this.assetStateService.loggedStateById(assetId, key, level, settingsId);
        }

        @NotNull
        @Override
        public AssetState getAssetState(String assetId) {
            WebAssetTypeService.this.checkCanView(assetId);
            return this.assetStateService.getAssetState(assetId);
        }

        /**
         * Checked on the asset object itself, so no lookup by id happens here.
         */
        @Override
        public void includeState(@NotNull AssetData assetData, @NotNull Asset asset) {
            WebAssetTypeService.this.checkCanView(asset);
            this.assetStateService.includeState(assetData, asset);
        }
    }

    /**
     * Reading a normalizer or its log needs view permission, while setting or reprocessing it
     * needs manage.
     */
    private class WebNormalizerService implements AssetNormalizerService {

        @NotNull
        private final AssetNormalizerService normalizerService;

        public WebNormalizerService(@NotNull AssetNormalizerService normalizerService) {
            this.normalizerService = normalizerService;
        }

        @Nullable
        @Override
        public NormalizerConfig getNormalizer(@NotNull String id) {
            WebAssetTypeService.this.checkCanView(id);
            return this.normalizerService.getNormalizer(id);
        }

        @Override
        public void setNormalizer(@NotNull String id, @Nullable NormalizerConfig config) {
            WebAssetTypeService.this.checkCanManage(id);
            this.normalizerService.setNormalizer(id, config);
        }

        @Nullable
        @Override
        public NormalizerReprocessStatus reprocessNormalizer(@NotNull String id, @NotNull NormalizerReprocessRequest request) {
            WebAssetTypeService.this.checkCanManage(id);
            return this.normalizerService.reprocessNormalizer(id, request);
        }

        @NotNull
        @Override
        public Collection<SettingLogData> normalizerLoggedSettings(@NotNull String id) {
            WebAssetTypeService.this.checkCanView(id);
            return this.normalizerService.normalizerLoggedSettings(id);
        }

        @Nullable
        @Override
        public NormalizerConfig loggedNormalizerById(@NotNull String assetId, @NotNull Integer settingsId) {
            WebAssetTypeService.this.checkCanView(assetId);
            return this.normalizerService.loggedNormalizerById(assetId, settingsId);
        }
    }

    private class WebFavoriteService implements FavoritesPartService {

        @NotNull
        private final FavoritesPartService partService;

        public WebFavoriteService(@NotNull FavoritesPartService partService) {
            this.partService = partService;
        }

        /**
         * Favorite ids are integers and assets are checked by string id, so 42 is checked as "42";
         * a null id gives 404. Adding and removing favorites need only view permission.
         */
        @Override
        public void addFavorite(Integer id) {
            WebAssetTypeService.this.checkCanView(id == null ? null : String.valueOf(id));
            this.partService.addFavorite(id);
        }

        @Override
        public void deleteFavorite(Integer id) {
            WebAssetTypeService.this.checkCanView(id == null ? null : String.valueOf(id));
            this.partService.deleteFavorite(id);
        }

        /**
         * Null ids are dropped, then an id is kept only if its view check passes; any exception,
         * 404 or 403 alike, just removes it. Collecting into a set also merges duplicates, e.g.
         * [3, null, 3, 9] with 9 hidden gives {3}.
         */
        @Override
        public Collection<Integer> getAllFavorites() {
            return this.partService.getAllFavorites().stream().filter(Objects::nonNull).
                    filter((integer) -> {
                        try {
                            checkCanView(String.valueOf(integer));
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }).collect(Collectors.toSet());
        }

    }
}
