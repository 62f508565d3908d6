/*
 * Exposes dataset operations over JSON. Listing settings and reading one dataset need no
 * authority, while saving and deleting need IMPORT_DATA or ADVANCED_IMPORT_DATA and run
 * transactionally. All storage work goes to DatasetStore; the resource itself adds only the goal
 * check on save and builds error responses.
 */
package net.elsaza.liverig.plugin.wells.dataset;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.elsaza.live.Live;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import com.google.common.collect.ImmutableMap;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DatasetResource {
    private final Live.Auth auth;
    private final DatasetStore datasetStore;
    private final DatasetSettingsService datasetSettingsService;

    public DatasetResource(Live.Auth auth, DatasetStore datasetStore, DatasetSettingsService datasetSettingsService) {
        this.auth = auth;
        this.datasetStore = datasetStore;
        this.datasetSettingsService = datasetSettingsService;
    }

    @GET
    @NeedsNoAuthority
    public List<DatasetSettings> list() throws Exception {
        return datasetStore.listSettings();
    }

    @GET
    @Path("/{id}")
    @NeedsNoAuthority
    public DatasetDTO get(@PathParam("id") String id) throws Exception {
        return datasetStore.get(id);
    }

    @POST
    @NeedsAuthority({"IMPORT_DATA", "ADVANCED_IMPORT_DATA"})
    @Transactional
    public DatasetDTO save(DatasetDTO dataset) throws Exception {
        // A POST without an id goes through the same checks, passing a null id to
        // DatasetStore.update.
        return this.save(null, dataset);
    }

    @POST
    @Path("/{id}")
    @NeedsAuthority({"IMPORT_DATA", "ADVANCED_IMPORT_DATA"})
    @Transactional
    public DatasetDTO save(@PathParam("id") String id, DatasetDTO dataset) throws Exception {
        // Importing without a goal qualifier needs more than IMPORT_DATA: a user holding only
        // IMPORT_DATA who sends no importGoalQualifier gets 403, while ADVANCED_IMPORT_DATA or
        // ADMIN may proceed.
        if (dataset.getImportGoalQualifier() == null && !auth.getLoggedUser().hasAnyOf("ADVANCED_IMPORT_DATA", "ADMIN")) {
            throw new WebApplicationException(makeResponse(Response.Status.FORBIDDEN, "You don't have permission import data without a goal"));
        }
        return datasetStore.update(id, dataset);
    }

    @DELETE
    @Path("/{id}")
    @NeedsAuthority({"IMPORT_DATA", "ADVANCED_IMPORT_DATA"})
    @Transactional
    public void delete(@PathParam("id") String id) throws Exception {
        datasetStore.delete(id);
    }

    public static Response makeResponse(Response.Status status, String message, Object... objs) {
        // Wraps the message in a JSON object under the key message; the null locale makes
        // String.format apply no localization, and objs fill any format specifiers.
        return Response.status(status).entity(ImmutableMap.of("message", String.format(null, message, objs))).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
