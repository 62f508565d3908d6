/*
 * Exposes assets over a JSON REST interface. The endpoints list, search, read and save assets,
 * manage favorites and dashboard links, and read or write parts, state entries and normalizer
 * settings. They also serve setting logs, views and relations, and trigger or inspect normalizer
 * reprocessing. Almost every endpoint first resolves a per-type WebAssetTypeService through
 * service(type), or a view service through viewService, and then delegates to it or to the static
 * Helper classes of its part services. Writes go through saveAsset, which applies the incoming
 * data, saves the asset, updates its state, and then rebuilds the response from the saved asset.
 * The class holds no mutable state of its own; only the injected collaborators are shared between
 * requests.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import kotlin.Pair;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.live.UseProxy;
import net.elsaza.live.UserDef;
import net.elsaza.live.util.RemoteHostUtils;
import net.elsaza.live.util.SyncQuery;
import net.elsaza.liverig.plugin.assets.WebService.BadRequest;
import net.elsaza.liverig.plugin.assets.WebService.NotFound;
import net.elsaza.liverig.plugin.assets.favorites.FavoritesPartService;
import net.elsaza.liverig.plugin.data.UserData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.plugin.normalizer.NormalizerBatchReprocess;
import net.elsaza.liverig.plugin.normalizer.NormalizerBatchReprocessStatus;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;
import net.elsaza.liverig.plugin.normalizer.NormalizerReprocessHistory;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.pipes.generated.PipesParser;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AssetResource {

    /**
     * Used only by isFavorite, to report asset ids that cannot be parsed as integers.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetResource.class);

    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), used as the expandSpan when a
     * reprocess request omits it.
     */
    private static final long DEFAULT_REPROCESS_SPAN_EXPAND = 60 * 60 * 1000L;

    /**
     * Supplies the list of registered types and backs every per-type service that service(type)
     * resolves.
     */
    private final AssetService assetService;
    private final AssetRelationService assetRelationService;
    private final AssetViewService assetViewService;
    /**
     * Used both to register live event subscriptions and to run the synchronous timestamp queries
     * in dataStatus.
     */
    private final Live.Engine engine;
    /**
     * Scopes the asset change query in events and identifies the requesting user for normalizer
     * reprocessing.
     */
    private final LoggedUser loggedUser;
    private final AssetPerspectivePermission assetPerspectivePermission;
    /**
     * Owns batch normalizer reprocessing, its history and its current status.
     */
    private final NormalizerBatchReprocess normalizerBatchReprocess;

    /**
     * Lets tests supply their own reprocess component instead of the one built from the engine.
     */
    @VisibleForTesting
    public AssetResource(AssetService assetService, AssetRelationService assetRelationService, AssetViewService assetViewService, Live.Engine engine, LoggedUser loggedUser, AssetPerspectivePermission assetPerspectivePermission, NormalizerBatchReprocess normalizerBatchReprocess) {
        this.assetService = assetService;
        this.assetRelationService = assetRelationService;
        this.assetViewService = assetViewService;
        this.engine = engine;
        this.loggedUser = loggedUser;
        this.assetPerspectivePermission = assetPerspectivePermission;
        this.normalizerBatchReprocess = normalizerBatchReprocess;
    }

    /**
     * Builds the reprocess component from the same engine, so reprocessing runs against the engine
     * that serves the queries.
     */
    public AssetResource(AssetService assetService, AssetRelationService assetRelationService, AssetViewService assetViewService, Live.Engine engine, LoggedUser loggedUser, AssetPerspectivePermission assetPerspectivePermission) throws Exception {
        this(assetService, assetRelationService, assetViewService, engine, loggedUser, assetPerspectivePermission, new NormalizerBatchReprocess(engine));
    }

    /**
     * Besides serving the endpoints, this is passed as this::service to the renormalizer, so
     * reprocessing resolves asset types the same way requests do.
     */
    @VisibleForTesting
    @NotNull
    public WebAssetTypeService service(@NotNull String type) {
        return WebAssetTypeService.get(assetService, type, assetPerspectivePermission);
    }

    @NotNull
    private WebAssetTypeViewService<?> viewService(@NotNull String type, @NotNull String view) {
        return WebAssetTypeViewService.getView(assetViewService, type, view, assetPerspectivePermission);
    }

    /**
     * Used by saveBatch, where an item naming a missing type or id, or an asset that cannot be
     * found, is a malformed batch. Such items become BadRequest instead of NotFound. Because a
     * null id is rejected here, a batch can only update existing assets and never create new ones.
     */
    @NotNull
    private Pair<WebAssetTypeService, Asset> badRequestIfNotFound(@Nullable String type, @Nullable String id) {
        if (type == null || id == null) {
            throw new BadRequest();
        }

        try {
            WebAssetTypeService service = service(type);
            return new Pair<>(service, service.get(id));
        } catch (NotFound notFound) {
            throw new BadRequest();
        }
    }

    @GET
    @Path("types")
    @NeedsNoAuthority
    public List<String> registeredTypes() {
        return assetService.getTypes();
    }

    /**
     * Registers a follow query, which keeps streaming results, built by AssetChangeNotifier from
     * the optional filters and the logged user. Every filter parameter may be null and is passed
     * through unchanged; the client host is derived from the servlet request.
     */
    @POST
    @Path("events")
    @NeedsNoAuthority
    public List<QueryResponse> events(@QueryParam("type") String type,
                                      @QueryParam("id") String id,
                                      @QueryParam("key") String key,
                                      @QueryParam("level") String level,
                                      @QueryParam("state") Boolean state,
                                      @Context HttpServletRequest context) throws Exception {
        return engine.registerBayeuxQueries(RemoteHostUtils.makeHost(context),
                new QueryRequest().withExpression(AssetChangeNotifier.query(type, id, key, level, state, loggedUser))
                        .withFollow(true));
    }

    /**
     * Plain listing is a search with no body, so it takes the unfiltered service.list() path with
     * the same sorting and paging.
     */
    @GET
    @Path("{type}")
    @NeedsNoAuthority
    public List<AssetData> list(@PathParam("type") String type,
                                @QueryParam("page") final Integer page,
                                @QueryParam("count") final Integer pageSize,
                                @QueryParam("references") Boolean references,
                                @QueryParam("state") final Boolean state, @QueryParam("favorite") final Boolean favorite) {
        return search(type, null, page, pageSize, references, state, favorite);
    }

    @POST
    @Path("{type}/search")
    @NeedsNoAuthority
    public List<AssetData> search(@PathParam("type") String type,
                                  final SearchData data,
                                  @QueryParam("page") final Integer page,
                                  @QueryParam("count") final Integer pageSize,
                                  @QueryParam("references") Boolean references,
                                  @QueryParam("state") final Boolean state, @QueryParam("favorite") final Boolean favorite) {
        // A missing body means no terms, filters or flags, which selects the unfiltered listing.
        if (data == null)
            return search(type, null, null, null, page, pageSize, references, state, favorite);

        return search(type, data.getTerms(), data.getFilters(), data.getFlags(),  page, pageSize, references, state, favorite);
    }

    /**
     * Shared implementation of listing and searching. A null flag reads as its default: references
     * are excluded unless explicitly true, while state and favorite are included unless explicitly
     * false. Favorite status is looked up once for the whole type and then checked per asset.
     */
    public List<AssetData> search(String type, List<List<String>> terms, Map<String, List<String>> filters, List<String> flags, final Integer page, final Integer pageSize,  Boolean references, final Boolean state, final Boolean favorite) {
        final boolean includeReferences = Boolean.TRUE.equals(references);
        final boolean includeState = !Boolean.FALSE.equals(state);
        final boolean includeFavorite = !Boolean.FALSE.equals(favorite);

        WebAssetTypeService service = service(type);
        // The search helper is used only when at least one of terms, filters or flags is present;
        // if all three are null, every asset of the type is listed.
        Collection<? extends Asset> assets = (terms == null && flags==null && filters==null) ? service.list() : AssetSearchService.Helper.search(service, terms, filters, flags);

        FavoritesPartService favoritesService = service.getPartService(FavoritesPartService.class);
        // A type without a favorites part yields an empty set, so the favorite flag then filters
        // out every asset.
        final Collection<Integer> favoriteAssets = favoritesService != null ? favoritesService.getAllFavorites() : Collections.emptySet();
        // The favorite flag restricts results to favorites and forces the favorite field to be
        // set, even when favorite=false was requested.
        final boolean filterFavorites = flags != null && flags.contains(FAVORITE);

        // Non-favorites map to null under the favorite flag and are dropped before sorting.
        // Results are sorted by name with null names first, then by id length and then by id text,
        // so numeric ids order numerically ("9" before "10"). Paging is applied last, to the
        // filtered and sorted list: page is zero-based, and page=2 with count=10 skips 20 and
        // returns at most 10. Without count there is no skip and no limit. Every matching asset is
        // enriched with state and references before paging trims the list.
        return assets.stream().map(asset -> {
            boolean isFavorite = isFavorite(favoriteAssets, asset.getId());
            if (filterFavorites && !isFavorite)
                return null;

            AssetData assetData = service.toAssetData(asset);
            if (includeFavorite || filterFavorites)
                assetData.setFavorite(isFavorite);
            if (includeState)
                AssetStateService.Helper.includeState(service, assetData, asset);
            if (includeReferences)
                AssetReferencesService.Helper.includeReferences(service, assetData, asset);
            return assetData;
        }).filter(Objects::nonNull).sorted(Comparator.comparing(AssetData::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder())).thenComparing(AssetData::getId, Comparator.<String, Integer>comparing(String::length).thenComparing(Comparator.naturalOrder())))
          .skip((page != null && pageSize != null) ? Math.max(page * pageSize, 0) : 0).limit(pageSize != null ? pageSize : Long.MAX_VALUE).collect(Collectors.toList());
    }

    /**
     * Unlike search, references are included by default here; all three extras are dropped only
     * when explicitly false.
     */
    @GET
    @Path("{type}/{id}")
    @NeedsNoAuthority
    public AssetData get(@PathParam("type") String type, @PathParam("id") String id,
                         @QueryParam("references") Boolean references,
                         @QueryParam("state") Boolean state, @QueryParam("favorite") Boolean favorite) {
        final boolean includeReferences = !Boolean.FALSE.equals(references);
        final boolean includeState = !Boolean.FALSE.equals(state);
        final boolean includeFavorite = !Boolean.FALSE.equals(favorite);

        WebAssetTypeService service = service(type);
        Asset asset = service.get(id);
        AssetData assetData = service.toAssetData(asset);

        if (includeReferences)
            AssetReferencesService.Helper.includeReferences(service, assetData, asset);
        if (includeState)
            AssetStateService.Helper.includeState(service, assetData, asset);
        // The favorite field is set only if the type has a favorites part; otherwise it keeps
        // whatever toAssetData produced.
        if (includeFavorite){
            FavoritesPartService favoritesService = service.getPartService(FavoritesPartService.class);
            if (favoritesService != null) {
                Collection<Integer> favoriteAssets = favoritesService.getAllFavorites();
                assetData.setFavorite(isFavorite(favoriteAssets, assetData.getId()));
            }
        }
        return assetData;
    }

    /**
     * The asset id arrives as an Integer, matching the integer ids the favorites part stores. A
     * type without a favorites part answers NotFound.
     */
    @PUT
    @Path("{type}/{id}/favorite")
    @Transactional
    @NeedsNoAuthority
    public Map<String, String> favorite(@PathParam("id") Integer id,
                                        @PathParam("type") String type) {
        WebAssetTypeService service = service(type);
        FavoritesPartService favoritesService = service.getPartService(FavoritesPartService.class);
        if (favoritesService == null)
            throw new NotFound("Favorite part not found");

        favoritesService.addFavorite(id);
        return ok();
    }

    /**
     * Mirrors favorite: it removes the id from the favorites part and fails with NotFound when the
     * type has none.
     */
    @DELETE
    @Path("{type}/{id}/favorite")
    @Transactional
    @NeedsNoAuthority
    public Map<String, String> unfavorite(@PathParam("id") Integer id,
                                          @PathParam("type") String type) {
        WebAssetTypeService service = service(type);
        FavoritesPartService favoritesService = service.getPartService(FavoritesPartService.class);
        if (favoritesService == null)
            throw new NotFound("Favorite part not found");

        favoritesService.deleteFavorite(id);
        return ok();
    }

    /**
     * Adds the dashboard id to the loaded asset's list and saves the asset. The response includes
     * references and state, like a full save.
     */
    @POST
    @Path("{type}/{id}/dashboard/{dashboardId}")
    @NeedsNoAuthority
    public AssetData linkDashboard(@PathParam("type") String type, @PathParam("id") String id, @PathParam("dashboardId") String dashboardId) {
        WebAssetTypeService service = service(type);
        Asset asset = service.get(id);

        asset.getDashboardIds().add(dashboardId);
        service.save(asset);
        AssetData assetData = service.toAssetData(asset);
        AssetReferencesService.Helper.includeReferences(service, assetData, asset);
        AssetStateService.Helper.includeState(service, assetData, asset);
        return assetData;
    }

    /**
     * Removes the dashboard id and saves; unlike linkDashboard, the response is the bare asset
     * data without references or state.
     */
    @DELETE
    @Path("{type}/{id}/dashboard/{dashboardId}")
    @NeedsNoAuthority
    public AssetData unlinkDashboard(@PathParam("type") String type, @PathParam("id") String id, @PathParam("dashboardId") String dashboardId) {
        WebAssetTypeService service = service(type);
        Asset asset = service.get(id);

        asset.getDashboardIds().remove(dashboardId);
        service.save(asset);
        return service.toAssetData(asset);
    }

    @GET
    @Path("{type}/{id}/part/{part}")
    @NeedsNoAuthority
    public Object getPart(@PathParam("type") String type,
                          @PathParam("id") String id, @PathParam("part") String part) {
        WebAssetTypeService service = service(type);
        return service.getPart(id, part);
    }

    @GET
    @Path("{type}/{id}/normalizer")
    @NeedsNoAuthority
    public NormalizerConfig getNormalizer(@PathParam("type") String type,
                                          @PathParam("id") String id) {
        return AssetNormalizerService.Helper.getNormalizer(service(type), id);
    }

    /**
     * Inner map keys, whatever their type, are converted with toString so that each inner map
     * serializes as a JSON object with string keys.
     */
    @GET
    @Path("{type}/{id}/state")
    @NeedsNoAuthority
    public Map<String, Map<String, StateEntry>> listState(@PathParam("type") String type,
                                                       @PathParam("id") String id) {
        return AssetStateService.Helper.listState(service(type), id)
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().entrySet().stream()
                        .collect(Collectors.toMap(f -> f.getKey().toString(), Map.Entry::getValue))));

    }

    @GET
    @Path("{type}/{id}/state/{key}")
    @NeedsNoAuthority
    public StateEntry getState(@PathParam("type") String type,
                             @PathParam("id") String id,
                             @PathParam("key") String key,
                             @QueryParam("level") String levelString) {
        StateEntry.Level level;

        // An unknown level string surfaces as IllegalArgumentException and becomes a 400 response.
        try {
            level = StateEntry.Level.fromString(levelString);
        } catch (IllegalArgumentException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }

        return AssetStateService.Helper.getState(service(type), id, key, level);
    }

    /**
     * Returns relations where the asset is the source, followed by those where it is the
     * destination, in one untyped list.
     */
    @GET
    @Path("{type}/{id}/relations")
    @NeedsNoAuthority
    public List getRelations(@PathParam("type") String type,
                             @PathParam("id") String id) {
        Collection<AssetRelation> from = assetRelationService.getBySrc(type, id, null, null);
        Collection<AssetRelation> to = assetRelationService.getByDst(type, id, null, null);
        return Stream.concat(from.stream(), to.stream()).collect(Collectors.toList());
    }

    /**
     * Saving without an id creates a new asset through the id-taking overload.
     */
    @POST
    @Path("{type}")
    @NeedsNoAuthority
    @Transactional
    public AssetData save(@PathParam("type") String type, Map<String, Object> data) {
        return save(type, null, data);
    }

    @POST
    @Path("{type}/{id}")
    @NeedsNoAuthority
    @Transactional
    public AssetData save(@PathParam("type") String type,
                            @PathParam("id") String id,
                            Map<String, Object> data) {
        WebAssetTypeService service = service(type);
        // A null id (reachable only through the overload without id) creates a new asset;
        // otherwise the existing asset is loaded and updated.
        Asset asset = (id == null) ? service.create() : service.get(id);
        return saveAsset(service, asset, data);
    }

    /**
     * Works in two phases. Every item is validated and permission-checked before any asset is
     * saved, so a bad or forbidden item rejects the batch before any write. Items are then saved
     * in input order, and the results keep that order; an empty batch returns an empty list.
     */
    @POST
    @Path("batch")
    @NeedsNoAuthority
    @Transactional
    public List<AssetData> saveBatch(BatchAssetData[] batch) {
        List<WebAssetTypeService> services = new ArrayList<>(batch.length);
        List<Asset> assets = new ArrayList<>(batch.length);
        for(BatchAssetData item : batch) {
            if(item.getData() == null)
                throw new BadRequest();

            Pair<WebAssetTypeService, Asset> pair = badRequestIfNotFound(item.getType(), item.getId());

            WebAssetTypeService service = pair.getFirst();
            services.add(service);
            // checkCanManage returns the asset to store, so the permission check runs during
            // validation rather than during saving.
            assets.add(service.checkCanManage(pair.getSecond()));
        }

        return IntStream.range(0, batch.length)
                .mapToObj(i -> saveAsset(services.get(i), assets.get(i), batch[i].getData()))
                .collect(Collectors.toList());
    }

    /**
     * Converts the incoming map to AssetData and copies it onto the asset, then saves. The id
     * returned by save keys the state update, which matters when the asset was just created. State
     * is written only if the type has a state part. The response is rebuilt from the saved asset
     * with references and state, so it reflects what was stored rather than what was sent.
     */
    @NotNull
    private AssetData saveAsset(WebAssetTypeService service, Asset asset, Map<String, Object> data) {
        AssetData assetData = service.toAssetData(data);
        assetData.updateAsset(asset);

        String assetId = service.save(asset);
        AssetStateService stateService = service.getPartService(AssetStateService.class);
        if (stateService != null)
            assetData.updateState(stateService, assetId);

        AssetData savedAssetData = service.toAssetData(asset);
        AssetReferencesService.Helper.includeReferences(service, savedAssetData, asset);
        AssetStateService.Helper.includeState(service, savedAssetData, asset);
        return savedAssetData;
    }

    @POST
    @Path("{type}/{id}/part/{part}")
    @NeedsNoAuthority
    @Transactional
    public void setPart(@PathParam("type") String type, @PathParam("id") String id, @PathParam("part") String part, Map<String, Object> data) {
        WebAssetTypeService service = service(type);
        // A null body passes a null part to the service instead of converting it.
        service.setPart(id, part, data != null ? service.toPart(part, data) : null);
    }

    @POST
    @Path("{type}/{id}/normalizer")
    @NeedsNoAuthority
    @Transactional
    public void setNormalizer(@PathParam("type") String type,
                              @PathParam("id") String id,
                              NormalizerConfig normalizer) {
        AssetNormalizerService.Helper.setNormalizer(service(type), id, normalizer);
    }

    @POST
    @Path("{type}/{id}/state/{key}")
    @NeedsNoAuthority
    @Transactional
    public void setState(@PathParam("type") String type,
                         @PathParam("id") String id,
                         @PathParam("key") String key,
                         StateEntry value) {
        // Client-written state is always stored at MANUAL level with its source cleared, so a
        // request cannot claim another level or origin.
        value.setSource(null);
        AssetStateService.Helper.setState(service(type), id, key, StateEntry.Level.MANUAL, value);
    }

    @DELETE
    @Path("{type}/{id}")
    @NeedsNoAuthority
    @Transactional
    public void delete(@PathParam("type") String type,
                       @PathParam("id") String id) {
        service(type).delete(id);
    }

    /**
     * Deletion writes a null value at MANUAL level through the same path as setState.
     */
    @DELETE
    @Path("{type}/{id}/state/{key}")
    @NeedsNoAuthority
    @Transactional
    public void deleteState(@PathParam("type") String type,
                            @PathParam("id") String id,
                            @PathParam("key") String key) {
        AssetStateService.Helper.setState(service(type), id, key, StateEntry.Level.MANUAL, null);
    }

    /**
     * Walks every registered type and skips types without a normalizer part and assets without a
     * normalizer config. Asset ids are converted with Integer.valueOf, so a non-numeric id throws
     * NumberFormatException.
     */
    @GET
    @Path("/list")
    @NeedsNoAuthority
    public List<AssetInfo> listAssetsWithNormalizer() {
        List<AssetInfo> assets = new ArrayList<>();
        for (String assetType : assetService.getTypes()) {
            WebAssetTypeService typeService = service(assetType);

            AssetNormalizerService partService = typeService.getPartService(AssetNormalizerService.class);
            if (partService == null)
                continue;

            for (Asset asset : typeService.list()) {
                NormalizerConfig config = partService.getNormalizer(asset.getId());
                if (config == null) {
                    continue;
                }
                assets.add(new AssetInfo(assetType, asset.getName(), Integer.valueOf(asset.getId())));
            }
        }
        return assets;
    }

    @GET
    @Path("/normalizer/history/")
    @NeedsNoAuthority
    public List<NormalizerReprocessHistory> getNormalizerHistory() throws Exception {
        return normalizerBatchReprocess.getNormalizerHistory();
    }

    /**
     * Checks run in order: a missing expandSpan takes the one-hour default, then an empty span or
     * negative expandSpan is rejected, then a missing or empty asset list is rejected. purge
     * defaults to false and useSourceTimestamp to true. The response is OK when the renormalizer
     * accepts the job and BUSY when it declines, for example when another run is active.
     */
    @POST
    @Path("/normalizer/reprocess/")
    @NeedsNoAuthority
    public Map<String, String> reprocessNormalizerBatch(AssetsInfoAndComment assetsAndComment,
                                                        @QueryParam("span") String span,
                                                        @QueryParam("purge") Boolean purge,
                                                        @QueryParam("expandSpan") Long expandSpan,
                                                        @QueryParam("useSourceTimestamp") Boolean useSourceTimestamp,
                                                        @QueryParam("timezoneOffsetStart") Integer timezoneOffsetStart,
                                                        @QueryParam("timezoneOffsetEnd") Integer timezoneOffsetEnd,
                                                        @QueryParam("retry") Integer retry) {
        if (expandSpan == null)
            expandSpan = DEFAULT_REPROCESS_SPAN_EXPAND;

        if (Strings.isNullOrEmpty(span) || expandSpan < 0)
            throw new BadRequest();

        if (assetsAndComment == null ||
                assetsAndComment.getAssets() == null ||
                assetsAndComment.getAssets().length == 0)
            throw new BadRequest();

        // A missing comment is stored as an empty string.
        String comment = Strings.nullToEmpty(assetsAndComment.getComment());
        List<AssetInfo> list = Arrays.asList(assetsAndComment.getAssets());
        UserDef user = loggedUser.getUser();

        // Snapshots the logged user's id, display name and superuser flag so the reprocess job
        // records who started it.
        UserData userData = new UserData(user.getId(), user.getDisplayName(), user.isSuperuser());
        if (normalizerBatchReprocess.renormalizer(list, comment, span, Boolean.TRUE.equals(purge), expandSpan, !Boolean.FALSE.equals(useSourceTimestamp), timezoneOffsetStart, timezoneOffsetEnd, userData, this::service, retry)) {
            return ImmutableMap.of("status", "OK");
        } else {
            return ImmutableMap.of("status", "BUSY");
        }
    }

    @POST
    @Path("{type}/{id}/normalizer/reprocess")
    @NeedsNoAuthority
    public Map<String, String> reprocessNormalizer(@PathParam("type") String type,
                                                   @PathParam("id") String id,
                                                   @QueryParam("name") String name,
                                                   @QueryParam("span") String span,
                                                   @QueryParam("purge") Boolean purge,
                                                   @QueryParam("expandSpan") Long expandSpan,
                                                   @QueryParam("useSourceTimestamp") Boolean useSourceTimestamp,
                                                   @QueryParam("timezoneOffsetStart") Integer timezoneOffsetStart,
                                                   @QueryParam("timezoneOffsetEnd") Integer timezoneOffsetEnd) {
        // Wraps one asset as a single-item batch with an empty comment and retry 0. The id is
        // parsed through Double, so "12" and "12.0" both give 12 and "12.7" truncates to 12; a
        // non-numeric id throws NumberFormatException.
        return reprocessNormalizerBatch(new AssetsInfoAndComment(new AssetInfo[] {new AssetInfo(type, name, Double.valueOf(id).intValue())}, ""), span, purge, expandSpan, useSourceTimestamp, timezoneOffsetStart, timezoneOffsetEnd, 0);
    }

    @GET
    @Path("normalizer/reprocess/status")
    @NeedsNoAuthority
    public NormalizerBatchReprocessStatus reprocessStatus() {
        return normalizerBatchReprocess.getReprocessStatus();
    }

    /**
     * Reports one timestamp from the raw events and one from the normalized events of the asset's
     * normalizer, as a map with keys last_raw_ts and last_normalized_ts. An asset without a
     * normalizer config answers NotFound. A value is null when its query delivered no events.
     */
    @GET
    @Path("{type}/{id}/data/status")
    @NeedsNoAuthority
    public Map<String, Object> dataStatus(@PathParam("type") String type,
                                          @PathParam("id") String id) throws Exception {
        NormalizerConfig normalizerConfig = getNormalizer(type, id);
        if (normalizerConfig == null)
            throw new NotFound();

        String eventType = normalizerConfig.event_type();
        String filter = normalizerConfig.filter();

        // Written from the query listeners, so atomic references are used; compareAndSet from null
        // keeps only the first timestamp delivered.
        AtomicReference<Object> lastRawTs = new AtomicReference<>();
        AtomicReference<Object> lastNormalizedTs = new AtomicReference<>();

        // The event type is escaped before it is placed in the query text, unlike the raw filter
        // below.
        String normalizedEventQuery = Escapes.escape(eventType) + " .timestamp:adjusted_index_timestamp .flags:'noasync,nocount' => timestamp#";
        Query firstNormalizedTimestampQuery = new Query(normalizedEventQuery).span("since ts 0 #partial='1'")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history, CountDownLatch latch) {
                        // Only the first row of the first non-empty event is recorded; the latch
                        // is counted down once that happens, which releases the synchronous run.
                        if (!event.isEmpty() && lastNormalizedTs.compareAndSet(null, event.get(0).get("timestamp")))
                            latch.countDown();
                    }
                }).forceSyncListener();

        // The raw filter is a pipes filter expression and is used as is, and both queries share
        // the same span and flags.
        Query TimestampRawEventQuery = new Query(filter + " .flags:'noasync,nocount' => timestamp#").span("since ts 0 #partial='1'")
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history, CountDownLatch latch) {
                        if (!event.isEmpty() && lastRawTs.compareAndSet(null, event.get(0).get("timestamp")))
                            latch.countDown();
                    }
                }).forceSyncListener();

        // The two queries run one after the other, raw first, each blocking until its listener
        // counts down or the run ends.
        SyncQuery.runSyncQueries(engine, TimestampRawEventQuery);
        SyncQuery.runSyncQueries(engine, firstNormalizedTimestampQuery);

        Map<String, Object> result = new HashMap<>();
        result.put("last_raw_ts", lastRawTs.get());
        result.put("last_normalized_ts", lastNormalizedTs.get());
        return result;
    }

    @GET
    @Path("{type}/{id}/log")
    @NeedsNoAuthority
    public List<SettingLogData> loggedAssetSettings(@PathParam("type") String type, @PathParam("id") String id) {
        // Copied into a new ArrayList so the endpoint returns a List whatever collection the
        // service produces.
        return new ArrayList<>(service(type).assetLoggedSettings(id));
    }

    @GET
    @Path("{type}/{id}/log/{settingId}")
    @NeedsNoAuthority
    public Object loggedAssetById(@PathParam("type") String type,
                                  @PathParam("id") String assetId,
                                  @PathParam("settingId") Integer settingId) {
        return service(type).loggedAssetById(assetId, settingId);
    }

    @GET
    @Path("{type}/{id}/part/{part}/log")
    @NeedsNoAuthority
    public List<SettingLogData> loggedPartSettings(@PathParam("type") String type,
                                                   @PathParam("id") String id,
                                                   @PathParam("part") String part) {
        return new ArrayList<>(service(type).partLoggedSettings(id, part));
    }

    @GET
    @Path("{type}/{id}/part/{part}/log/{settingId}")
    @NeedsNoAuthority
    public Object loggedPartById(@PathParam("type") String type,
                                 @PathParam("id") String assetId,
                                 @PathParam("part") String part,
                                 @PathParam("settingId") Integer settingId) {
        return service(type).loggedPartById(assetId, part, settingId);
    }

    @GET
    @Path("{type}/{id}/normalizer/log")
    @NeedsNoAuthority
    public List<SettingLogData> loggedNormalizerSettings(@PathParam("type") String type, @PathParam("id") String id) {
        return new ArrayList<>(AssetNormalizerService.Helper.normalizerLoggedSettings(service(type), id));
    }

    @GET
    @Path("{type}/{id}/normalizer/log/{settingId}")
    @NeedsNoAuthority
    public NormalizerConfig loggedNormalizerById(@PathParam("type") String type,
                                                 @PathParam("id") String assetId,
                                                 @PathParam("settingId") Integer settingId) {
        return AssetNormalizerService.Helper.loggedNormalizerById(service(type), assetId, settingId);
    }

    @GET
    @Path("{type}/{id}/state/{key}/{level}/log")
    @NeedsNoAuthority
    public List<SettingLogData> loggedStateSettings(@PathParam("type") String type,
                                                    @PathParam("id") String id,
                                                    @PathParam("key") String key,
                                                    @PathParam("level") String levelString) {
        // Here a null level answers 404; getState instead maps a parse exception to 400.
        StateEntry.Level level = StateEntry.Level.fromString(levelString);
        if (level == null)
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        return new ArrayList<>(AssetStateService.Helper.stateLoggedSettings(service(type), id, key, level));
    }

    @GET
    @Path("{type}/{id}/state/{key}/{level}/log/{settingId}")
    @NeedsNoAuthority
    public StateEntry loggedStateById(@PathParam("type") String type,
                                      @PathParam("id") String assetId,
                                      @PathParam("key") String key,
                                      @PathParam("level") String levelString,
                                      @PathParam("settingId") Integer settingId) {
        StateEntry.Level level = StateEntry.Level.fromString(levelString);
        if (level == null)
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        return AssetStateService.Helper.loggedStateById(service(type), assetId, key, level, settingId);
    }

    @GET
    @Path("{type}/view/{view}/{id}")
    @NeedsNoAuthority
    public Map<String, Object> getAsView(@Context UriInfo uriInfo, @PathParam("type") String type, @PathParam("view") String view, @PathParam("id") String id) {
        // Query parameters are passed to the view as a map from name to its list of values; with
        // no parameters, or no UriInfo, the parameterless view lookup is used.
        if (uriInfo != null && !uriInfo.getQueryParameters().isEmpty()) {
            Map<String, ?> params = uriInfo.getQueryParameters()
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            return getAsView(viewService(type, view), id, params);
        }
        return getAsView(viewService(type, view), id);
    }

    /**
     * The type parameter binds the view service's wildcard type, so the data from getAsView can be
     * passed back to that service's toMap. A null view result stays null.
     */
    @Nullable
    private <T> Map<String, Object> getAsView(@NotNull WebAssetTypeViewService<T> service, @NotNull String id) {
        T data = service.getAsView(id);
        return data != null ? service.toMap(data) : null;
    }

    @Nullable
    private <T> Map<String, Object> getAsView(@NotNull WebAssetTypeViewService<T> service, @NotNull String id, Map<String, ?> params) {
        T data = service.getAsView(id, params);
        return data != null ? service.toMap(data) : null;
    }

    /**
     * A missing asset or an unsupported view method answers NotFound; any other view error answers
     * BadRequest. The specific exceptions are caught before the general AssetViewException branch.
     */
    @PUT
    @Path("{type}/view/{view}/{id}")
    @NeedsNoAuthority
    public Map<String, Object> updateFromView(@PathParam("type") String type,
                                              @PathParam("view") String view,
                                              @PathParam("id") String id,
                                              Map<String, Object> data) {
        try {
            return updateFromView(viewService(type, view), id, data);
        } catch (AssetIdNotFound | ViewMethodNotAllowedException e) {
            throw new NotFound(e);
        } catch (AssetViewException e) {
            throw new BadRequest(e);
        }
    }

    /**
     * Same type binding as the getAsView helpers; a null update result is returned as null.
     */
    @Nullable
    private <T> Map<String, Object> updateFromView(@NotNull WebAssetTypeViewService<T> service,
                                                   @NotNull String id,
                                                   @NotNull Map<String, ?> map) throws AssetViewException {
        T data = service.updateFromView(id, map);
        return data != null ? service.toMap(data) : null;
    }

    /**
     * Uses the same error mapping as updateFromView: missing asset or unsupported method gives
     * NotFound, other view errors give BadRequest.
     */
    @DELETE
    @Path("{type}/view/{view}/{id}")
    @NeedsNoAuthority
    public void deleteFromView(@PathParam("type") String type,
                               @PathParam("view") String view,
                               @PathParam("id") String id) {
        try {
            viewService(type, view).deleteFromView(id);
        } catch (AssetIdNotFound | ViewMethodNotAllowedException e) {
            throw new NotFound(e);
        } catch (AssetViewException e) {
            throw new BadRequest(e);
        }
    }

    /**
     * Returns the string produced by the view's create; only an unsupported method maps to
     * NotFound here.
     */
    @POST
    @Path("{type}/view/{view}")
    @NeedsNoAuthority
    public String createFromView(@PathParam("type") String type,
                                 @PathParam("view") String view,
                                 Map<String, Object> data) {
        try {
            return viewService(type, view).createFromView(data);
        } catch (ViewMethodNotAllowedException e) {
            throw new NotFound(e);
        } catch (AssetViewException e) {
            throw new BadRequest(e);
        }
    }

    /**
     * An unsupported list method answers NotFound; each listed item is converted with the view's
     * toMap.
     */
    @GET
    @Path("{type}/view/{view}")
    @NeedsNoAuthority
    public Collection<Map<String, Object>> listAsView(@PathParam("type") String type,
                                                      @PathParam("view") String view) {
        try {
            return listAsView(viewService(type, view));
        } catch (ViewMethodNotAllowedException e) {
            throw new NotFound(e);
        }
    }

    private <T> Collection<Map<String, Object>> listAsView(
            @NotNull WebAssetTypeViewService<T> service) throws ViewMethodNotAllowedException {
        return service.listAsView().stream().map(service::toMap).collect(Collectors.toList());
    }

    /**
     * One item of a batch save. saveBatch rejects the whole batch if type, id or data is null.
     */
    public static class BatchAssetData {
        private final String type;
        private final String id;
        private final Map<String, Object> data;

        public BatchAssetData(String type, String id, Map<String, Object> data) {
            this.type = type;
            this.id = id;
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

    /**
     * Status body shared by the favorite and unfavorite endpoints.
     */
    private ImmutableMap<String, String> ok() {
        return ImmutableMap.of("status", "ok");
    }

    /**
     * Only parses the body as a pipes filter and runs no query. Any parse exception becomes a 400
     * that carries the cause; otherwise the response is OK.
     */
    @POST
    @Path("validate/pipes-filter")
    @NeedsNoAuthority
    public Map<String, String> validatePipesFilter(String pipesFilter) {
        try {
            new PipesParser.Filter(pipesFilter).start();
        } catch (Exception e) {
            throw new BadRequest(e);
        }
        return ImmutableMap.of("status", "OK");
    }

    /**
     * JSON body of a search; each field may be null, and if all are null the search falls back to
     * listing every asset.
     */
    static class SearchData {
        private List<List<String>> terms;
        private Map<String, List<String>> filters;
        private List<String> flags;

        public List<List<String>> getTerms() {
            return terms;
        }

        public Map<String, List<String>> getFilters() {
            return filters;
        }

        public List<String> getFlags() {
            return flags;
        }
    }

    /**
     * Parses the string id and checks membership in the favorites. A null or non-numeric id fails
     * parsing, logs a warning and counts as not favorite. For example, "42" with favorites {42}
     * gives true, while "abc" gives false.
     */
    private static boolean isFavorite(@NotNull Collection<Integer> favoriteAssets, @Nullable String stringId) {
        Integer id = null;
        try {
            id = Integer.parseInt(stringId);
        } catch (Exception e) {
            LOGGER.warn("Invalid asset id {}", stringId);
        }
        return id != null && favoriteAssets.contains(id);
    }

    /**
     * The flag value in SearchData.flags that limits search results to favorite assets.
     */
    public static final String FAVORITE = "favorite";
}
