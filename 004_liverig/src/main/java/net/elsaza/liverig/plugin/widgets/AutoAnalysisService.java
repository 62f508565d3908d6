/*
 * Exposes REST endpoints that run an automatic analysis of one channel over a time range and that
 * save or edit the resulting annotations. analyse resolves the query source from a lookup or from
 * the asset's normalizer event type. It runs the general and original-curve queries together, and
 * then the regression query only if the first produced a regression. Derivatives are computed
 * locally from the original points. Saving checks the logged user's roles; editing also admits the
 * author named in the submitted data.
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
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.NormalizerConfig;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class AutoAnalysisService {
    /**
     * Taken from live once at construction and used for every synchronous query run.
     */
    private final Live.Engine engine;
    private final AnnotationService annotationService;
    private final Live live;
    private final AssetService assetService;
    /**
     * Given to AutoAnalysisExpressions as the adjustment text placed in every expression.
     */
    private final String indexProperty;

    public AutoAnalysisService(Live live, AnnotationService annotationService, AssetService assetService,
                               String indexProperty) {
        this.live = live;
        this.engine = live.engine();
        this.annotationService = annotationService;
        this.assetService = assetService;
        this.indexProperty = indexProperty;
    }

    @GET
    @Path("/analyse")
    @NeedsAuthority("DASHBOARDS")
    public AutoAnalysisAnnotation analyse(@QueryParam("assetId") String assetId,
                                          @QueryParam("channel") String channel,
                                          @QueryParam("qualifier") String qualifier,
                                          @QueryParam("begin") Long begin,
                                          @QueryParam("end") Long end,
                                          @QueryParam("lookupId") String lookupId,
                                          @QueryParam("lookupValues") List<String> lookupValues,
                                          @QueryParam("computeFields") List<String> computeFields) throws Exception {
        // Rejects missing ids, negative or reversed bounds and an empty field list; begin equal to
        // end is accepted.
        if (Strings.isNullOrEmpty(assetId) || Strings.isNullOrEmpty(channel) || Strings.isNullOrEmpty(qualifier) ||
                begin == null || begin < 0L || end == null || end < 0L || end < begin || computeFields == null ||
                computeFields.isEmpty())
            throw new IllegalArgumentException("Insufficient parameters provided");

        String filter = null;
        String assetName = null;
        Map<String, List<String>> lookup = null;
        // A lookup id with values takes priority: the asset id is not parsed, filter stays null so
        // the expressions use the lookup, and the reported name is the first value, or * for an
        // empty list. A lookup id without values falls through to the asset path.
        if (lookupId != null && lookupValues != null) {
            lookup = new HashMap<>();
            lookup.put(lookupId, lookupValues);
            assetName = lookupValues.isEmpty() ? "*" : lookupValues.get(0);
        } else {
            // Ids have the form type/extension; the limit of 2 keeps further slashes in the
            // extension, so a/b/c gives type a and extension b/c.
            String[] assetIdParts = assetId.split("/", 2);
            if (assetIdParts.length < 2)
                throw new IllegalArgumentException("Invalid asset id " + assetId);
            String assetType = assetIdParts[0];
            String extensionId = assetIdParts[1];

            AssetTypeService assetTypeService = assetService.get(assetType);
            if (assetTypeService == null) {
                throw new IllegalArgumentException("Could not retrieve service for type " + assetType);
            }
            // The asset may be absent while its normalizer exists; assetName then stays null and
            // only the normalizer's event type is used.
            Asset asset = assetTypeService.get(extensionId);
            NormalizerConfig normalizer = AssetNormalizerService.Helper.getNormalizer(assetTypeService, extensionId);
            if (normalizer == null) {
                throw new IllegalArgumentException("Could not find asset " + assetId);
            }
            if (asset != null) {
                assetName = asset.getName();
            }
            filter = normalizer.event_type();
        }

        AutoAnalysisExpressions autoAnalysisExpressions = new AutoAnalysisExpressions(filter, qualifier, begin, end, 
                computeFields, lookup, indexProperty);
        AutoAnalysisAnnotation autoAnalysisAnnotation = new AutoAnalysisAnnotation();
        autoAnalysisAnnotation.setExtra(new AutoAnalysisAnnotationExtra());
        autoAnalysisAnnotation.setBegin(begin);
        autoAnalysisAnnotation.setEnd(end);

        // Both queries are built before the run because originalCurve stores its points inside the
        // GeneralAnalysis that generalAnalysis attached.
        Query generalAnalysis = autoAnalysisExpressions.generalAnalysis(autoAnalysisAnnotation);
        Query originalPoints = autoAnalysisExpressions.originalCurve(autoAnalysisAnnotation);

        // run queries
        SyncQuery.runSyncQueries(engine, generalAnalysis, originalPoints);

        autoAnalysisAnnotation.getExtra().setQualifier(qualifier);
        autoAnalysisAnnotation.getExtra().setAsset(assetName);
        autoAnalysisAnnotation.getExtra().setAssetId(assetId);
        autoAnalysisAnnotation.getExtra().setChannel(channel);

        // A regression exists only if the general results held a linearRegression map. Its query
        // runs separately because it needs the coefficients the first run produced.
        if (autoAnalysisAnnotation.getExtra().getLinearRegression() != null) {
            Query linearRegression = autoAnalysisExpressions.linearRegression(autoAnalysisAnnotation);
            if (linearRegression != null)
                SyncQuery.runSyncQueries(engine, linearRegression);
        }

        // derivatives is not a query column; it is computed here from the original curve points,
        // with each slope multiplied by 1000.
        if (computeFields.contains("derivatives")) {
            autoAnalysisAnnotation.getExtra().setDerivatives(new Derivatives());
            autoAnalysisAnnotation.getExtra().getDerivatives().calculate(
                    autoAnalysisAnnotation.getExtra().getGeneralAnalysis().getOriginalCurvePoints(), 1000.);
        }
        return autoAnalysisAnnotation;
    }

    @POST
    @Path("/save-annotation")
    @NeedsAuthority("DASHBOARDS")
    public void saveAnnotation(AutoAnalysisAnnotation autoAnalysisAnnotation) throws Exception {
        // Saving requires the user to be a superuser or to hold ADMIN or EDIT_ANNOTATIONS; unlike
        // editing, being the author is not enough.
        LoggedUser loggedUser = live.auth().getLoggedUser();
        if (loggedUser == null || !canEditAnnotation(loggedUser))
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        if (autoAnalysisAnnotation.hasInsufficientFields())
            throw new IllegalArgumentException("Insufficient parameters provided");

        annotationService.createOrUpdate(autoAnalysisAnnotation.toAnnotationData(), false, false);
    }

    @POST
    @Path("/edit-annotation")
    @NeedsAuthority("DASHBOARDS")
    public void editAnnotation(AnnotationData annotationData) throws Exception {
        // Validation runs before the permission check, so a malformed body fails with
        // IllegalArgumentException even for users without rights.
        if (annotationData.getAuthorId() == null || annotationData.getAuthor() == null
                || annotationData.getAuthor().isEmpty() || annotationData.getBegin() < 0L
                || annotationData.getEnd() == null || annotationData.getEnd() < 0L
                || annotationData.getEnd() < annotationData.getBegin() || annotationData.getDashboard() == null
                || annotationData.getDashboard().isEmpty() || annotationData.getDashboardId() == null
                || annotationData.getColor() == null || annotationData.getColor().isEmpty()
                || annotationData.getCreatedAt() < 0L)
            throw new IllegalArgumentException("Insufficient parameters provided");

        if (!canEditAnnotation(annotationData))
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        annotationService.createOrUpdate(annotationData, true, false);
    }

    /**
     * Allows the edit when the user has an editing role or their id equals the author id carried
     * in the submitted data.
     */
    private boolean canEditAnnotation(AnnotationData annotationData) throws Exception {
        LoggedUser loggedUser = live.auth().getLoggedUser();
        if (loggedUser == null)
            return false;

        boolean sameUser = loggedUser.getUser().getId().equals(annotationData.getAuthorId());
        return canEditAnnotation(loggedUser) || sameUser;
    }

    /**
     * Superusers and holders of ADMIN or EDIT_ANNOTATIONS may edit any annotation.
     */
    private boolean canEditAnnotation(LoggedUser loggedUser) throws Exception {
        boolean isAdmin = loggedUser.getUser().isSuperuser() || loggedUser.hasAnyOf("ADMIN");
        boolean canEditAnnotation = loggedUser.hasAnyOf("EDIT_ANNOTATIONS");
        return isAdmin || canEditAnnotation;
    }
}
