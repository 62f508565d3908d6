/*
 * Serves normalizer templates as JSON over HTTP: read one, list all, read its logged versions or
 * one logged version, save, and delete. Each method checks its path or body input and then calls
 * the injected NormalizerTemplateService, which owns storage and author-name lookup. The class
 * keeps no state besides that reference.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.settings.SettingLogData;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class NormalizerTemplateResource {

    private final NormalizerTemplateService normalizerTemplateService;

    public NormalizerTemplateResource(NormalizerTemplateService normalizerTemplateService) {
        this.normalizerTemplateService = normalizerTemplateService;
    }

    @GET
    @Path("{id}")
    @NeedsNoAuthority
    public NormalizerTemplate getTemplate(@PathParam("id") String id) {
        // A null id returns null at once and never reaches the service, whose get is marked as
        // needing a non-null id.
        if (id == null) {
            return null;
        }
        return normalizerTemplateService.get(id);
    }

    @GET
    @Path("{id}/log")
    @NeedsNoAuthority
    public List<SettingLogData> loggedTemplates(@PathParam("id") String id) {
        // A null or empty id gives an empty list without reading the settings log. Otherwise the
        // service's Collection is copied into a new ArrayList so a List is returned.
        if (Strings.isNullOrEmpty(id)) {
            return Collections.emptyList();
        }
        return new ArrayList<>(normalizerTemplateService.getTemplateLoggedVersions(id));
    }

    @GET
    @Path("{id}/log/{settingId}")
    @NeedsNoAuthority
    public Object loggedTemplateById(@PathParam("id") String assetId, @PathParam("settingId") Integer settingId) {
        // Both path values must be present, or null is returned with no lookup.
        if (Strings.isNullOrEmpty(assetId) || settingId == null) {
            return null;
        }
        return normalizerTemplateService.loggedTemplateById(assetId, settingId);
    }

    @DELETE
    @Path("{id}")
    @NeedsNoAuthority
    public void deleteTemplate(@PathParam("id") String id) {
        // A null or empty id is silently ignored, and the call returns normally with nothing
        // deleted.
        if (!Strings.isNullOrEmpty(id)) {
            normalizerTemplateService.delete(id);
        }
    }

    @GET
    @NeedsNoAuthority
    public List<NormalizerTemplate> getTemplates(@QueryParam("page") Integer page,
                                                 @QueryParam("pageSize") Integer pageSize,
                                                 @QueryParam("sort") String sortProperty,
                                                 @QueryParam("dir") Integer sortDirection,
                                                 @QueryParam("query") String query,
                                                 @QueryParam("diffOnly") Boolean diffOnly) {
        // Returns every stored template, decorated with user names and sorted by name by the
        // service.
        return normalizerTemplateService.getTemplates();
    }

    @POST
    @NeedsNoAuthority
    @Transactional
    public String setTemplate(NormalizerTemplate template) {
        // A null body returns null. Otherwise the service assigns an id to a new template and that
        // id is returned, within the transaction declared by the annotation.
        if (template != null) {
            return normalizerTemplateService.save(template);
        }
        return null;
    }
}
