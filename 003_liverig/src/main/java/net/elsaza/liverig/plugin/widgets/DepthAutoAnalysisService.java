/*
 * Serves the depth auto-analysis endpoints. The GET endpoint checks a depth range and channel,
 * then resolves either a lookup filter or the asset's event type. It builds queries with
 * AutoAnalysisExpressions and runs them synchronously against the engine. It can then run a
 * linear-regression pass and compute derivatives in process. The two POST endpoints save
 * annotations through AnnotationService after permission checks: saving needs admin, superuser or
 * EDIT_ANNOTATIONS rights, while editing also accepts the annotation's own author. The query
 * builders receive the annotation, and results are read from its extra only after the queries have
 * run, so that order has to be kept.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.Query;
import net.elsaza.live.UseProxy;
import net.elsaza.live.plugins.annotations.api.AnnotationData;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.live.util.SyncQuery;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetNormalizerService;
import net.elsaza.liverig.plugin.assets.AssetService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.curves.identifier.CurveIdentifierService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;

@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@UseProxy
public class DepthAutoAnalysisService {
    /**
     * Index property name handed to AutoAnalysisExpressions for every analysis.
     */
    private static final String indexProperty = ".timestamp:index_value";
    /**
     * Type tag written into the extra by both analyse and saveAnnotation, whatever type the client
     * sent.
     */
    private static final String DEPTH_AUTO_ANALYSIS_TYPE = "depth";

    private final Live.Engine engine;
    private final AnnotationService annotationService;
    private final Live live;
    private final AssetService assetService;
    private final CurveIdentifierService curveIdentifierService;
    private final DisplayUnitsService displayUnitService;

    public DepthAutoAnalysisService(Live live,
                                    AnnotationService annotationService,
                                    AssetService assetService,
                                    CurveIdentifierService curveIdentifierService,
                                    DisplayUnitsService displayUnitService) {
        this.live = live;
        // The engine is taken once here and reused for every synchronous query run in analyse.
        this.engine = live.engine();
        this.annotationService = annotationService;
        this.assetService = assetService;
        this.displayUnitService = displayUnitService;
        this.curveIdentifierService = curveIdentifierService;
    }

    @GET
    @Path("/analyse")
    @NeedsAuthority("DASHBOARDS")
    public AutoAnalysisAnnotation analyse(@QueryParam("assetId")String assetId,
                                          @QueryParam("channel") String channel,
                                          @QueryParam("qualifier")String qualifier,
                                          @QueryParam("displayUnitId")String displayUnitId,
                                          @QueryParam("begin") Long begin,
                                          @QueryParam("end") Long end,
                                          @QueryParam("lookupId") String lookupId,
                                          @QueryParam("lookupValues") List<String> lookupValues,
                                          @QueryParam("computeFields") List<String> computeFields) throws Exception {
        // Both begin and end must be non-negative with end not below begin, so begin 100 and end
        // 100 passes but begin 100 and end 50 fails. An empty computeFields list is rejected as
        // well.
        if (Strings.isNullOrEmpty(assetId) || Strings.isNullOrEmpty(channel) || Strings.isNullOrEmpty(qualifier)
                || begin == null || begin < 0 || end == null || end < 0 || end < begin || computeFields == null || computeFields.isEmpty()) {
            throw new IllegalArgumentException("Insufficient parameters provided");
        }
        Map<String, List<String>> lookupMap = null;
        String eventType = null;
        String asset = null;
        // Lookup mode needs both lookupId and lookupValues. It leaves eventType null and uses the
        // first lookup value as the asset label, or "*" when the list is empty, so values [a, b]
        // give "a".
        if (lookupId != null && lookupValues != null) {
            lookupMap = new HashMap<String, List<String>>();
            lookupMap.put(lookupId, lookupValues);
            asset = lookupValues.isEmpty() ? "*" : lookupValues.get(0);
        } else {
            // assetId has the form "type/id" and is split with limit 2, so "rig/a/b" gives type
            // "rig" and id "a/b". Without a slash, index 1 does not exist and an
            // ArrayIndexOutOfBoundsException is thrown.
            String assetTypeId = assetId.split("/", 2)[0];
            String assetIdInType = assetId.split("/", 2)[1];

            AssetTypeService assetTypeService = assetService.get(assetTypeId);
            if (assetTypeService==null) throw new IllegalArgumentException("Could not retrieve service for type " + assetTypeId);
            Asset assetObject = assetTypeService.get(assetIdInType);
            // A missing normalizer is an error, but a missing asset object only leaves the asset
            // label null; the event type always comes from the normalizer.
            NormalizerConfig normalizerConfig = AssetNormalizerService.Helper.getNormalizer(assetTypeService, assetIdInType);

            if (normalizerConfig == null) throw new IllegalArgumentException("Could not find asset " + assetId);
            if (assetObject != null) asset = assetObject.getName();

            eventType = normalizerConfig.event_type();
        }

        // Exactly one of eventType and lookupMap is non-null here, depending on which branch ran
        // above.
        AutoAnalysisExpressions autoAnalysisExpressions =
                new AutoAnalysisExpressions(eventType, qualifier, begin, end, computeFields,lookupMap,indexProperty);

        // The extra is attached before the queries are built, because the builders receive the
        // annotation.
        AutoAnalysisAnnotation autoAnalysisAnnotation = new AutoAnalysisAnnotation();
        AutoAnalysisAnnotationExtra extra = new AutoAnalysisAnnotationExtra();
        autoAnalysisAnnotation.setExtra(extra);

        autoAnalysisAnnotation.setBegin(begin);
        autoAnalysisAnnotation.setEnd(end);

        Query generalAnalysisQuery = autoAnalysisExpressions.generalAnalysis(autoAnalysisAnnotation);
        Query originalCurveQuery = autoAnalysisExpressions.originalCurve(autoAnalysisAnnotation);

        // Both queries run together and this call blocks until they finish. The general analysis
        // and linear regression are read from extra only after this point.
        SyncQuery.runSyncQueries(engine, new Query[]{generalAnalysisQuery, originalCurveQuery});

        extra.setQualifier(qualifier);
        extra.setAsset(asset);
        extra.setAssetId(assetId);
        extra.setChannel(channel);
        extra.setType(DEPTH_AUTO_ANALYSIS_TYPE);
        // The index unit is set only when a display unit set gives a unit for the hole_depth
        // mnemonic; otherwise it stays unset.
        maybeSetIndexUnit(extra, displayUnitId);

        // The regression pass runs only if the first pass produced a linear-regression object and
        // the builder returns a query for it.
        if (extra.getLinearRegression() != null) {
            Query linearRegressionQuery = autoAnalysisExpressions.linearRegression(autoAnalysisAnnotation);

            if (linearRegressionQuery != null) {
                SyncQuery.runSyncQueries(engine, new Query[]{linearRegressionQuery});
            }
        }

        // Derivatives are computed in this process from the original curve points that the general
        // analysis collected. They are added only when "derivatives" was requested.
        if (computeFields.contains("derivatives")) {
            extra.setDerivatives(new Derivatives());
            extra.getDerivatives().calculate(extra.getGeneralAnalysis().getOriginalCurvePoints(), 1.0);
        }

        return autoAnalysisAnnotation;
    }

    /**
     * Any missing step (no id, unknown display unit set, no entry for the hole_depth mnemonic)
     * leaves the index unit unchanged.
     */
    private void maybeSetIndexUnit(AutoAnalysisAnnotationExtra extra, String displayUnitId) {
        if (Strings.isNullOrEmpty(displayUnitId)) return;
        DisplayUnit displayUnit = displayUnitService.get(displayUnitId);
        if (displayUnit != null) {
            DisplayUnitData displayUnitData = displayUnit.getDataForMnemonic(curveIdentifierService.getMnemonic("hole_depth"));
            if (displayUnitData != null) {
                extra.setIndexUnit(displayUnitData.getUnit());
            }
        }
    }

    /**
     * Saving needs a logged user with admin, superuser or EDIT_ANNOTATIONS rights; unlike editing,
     * being the author is not enough. The type is forced to depth before the annotation is stored.
     */
    @POST
    @Path("/save-annotation")
    @NeedsAuthority("DASHBOARDS")
    public AnnotationData saveAnnotation(AutoAnalysisAnnotation autoAnalysisAnnotation, final @QueryParam("displayUnitId")String displayUnitId) throws Exception {
        final LoggedUser loggedUser = live.auth().getLoggedUser();
        boolean canEditAnnotation = loggedUser != null && canEditAnnotation(loggedUser);
        if (!canEditAnnotation) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if (autoAnalysisAnnotation.hasInsufficientFields()) {
            throw new IllegalArgumentException("Insufficient parameters provided");
        }
        autoAnalysisAnnotation.getExtra().setType(DEPTH_AUTO_ANALYSIS_TYPE);
        return annotationService.createOrUpdate(autoAnalysisAnnotation.toAnnotationData(), false, false);
    }

    @POST
    @Path("/edit-annotation")
    @NeedsAuthority("DASHBOARDS")
    public void editAnnotation(AnnotationData annotationData) throws Exception {
        // Every identifying and display field must be present, and begin, end and createdAt must
        // be non-negative with end not below begin. Validation runs before the permission check,
        // so bad input gets IllegalArgumentException rather than FORBIDDEN.
        if (annotationData.getAuthorId() == null || annotationData.getAuthor() == null || annotationData.getAuthor().isEmpty()
                || annotationData.getBegin() < 0 || annotationData.getEnd() == null || annotationData.getEnd() < 0
                || annotationData.getEnd() < annotationData.getBegin()
                || annotationData.getDashboard() == null || annotationData.getDashboard().isEmpty()
                || annotationData.getDashboardId() == null || annotationData.getColor() == null
                || annotationData.getColor().isEmpty() || annotationData.getCreatedAt() < 0) {
            throw new IllegalArgumentException("Insufficient parameters provided");
        }

        boolean canEditAnnotation = canEditAnnotation(annotationData);
        if (!canEditAnnotation) {
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        // Unlike saveAnnotation, this passes true as the second createOrUpdate flag.
        annotationService.createOrUpdate(annotationData, true, false);
    }

    /**
     * Returns false when nobody is logged in. Otherwise editing is allowed for privileged users or
     * when the logged user's id equals the annotation's authorId.
     */
    private boolean canEditAnnotation(AnnotationData annotationData) throws Exception {
        final LoggedUser loggedUser = live.auth().getLoggedUser();
        if (loggedUser == null) return false;

        boolean isSameUser = loggedUser.getUser().getId().equals(annotationData.getAuthorId());
        return canEditAnnotation(loggedUser) || isSameUser;
    }
    
    /**
     * Privileged means superuser, the ADMIN authority or the EDIT_ANNOTATIONS authority; any one
     * of them is enough.
     */
    private boolean canEditAnnotation(LoggedUser loggedUser) throws Exception {
    	
    	boolean isAdmin = loggedUser.getUser().isSuperuser() || loggedUser.hasAnyOf("ADMIN");
        boolean canEditAnnotation = loggedUser.hasAnyOf("EDIT_ANNOTATIONS");
        return isAdmin || canEditAnnotation;
	}

}
