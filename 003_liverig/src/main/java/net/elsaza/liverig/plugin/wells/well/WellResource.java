/*
 * Exposes wells over a JSON REST interface, handing storage to the injected asset type service and
 * rig matching to WellService. Reads wrap each Well in a WellData built with the state, dataset
 * settings and dataset store helpers. Lists use reference detail, while single reads and save
 * results use full detail. Writes run in a transaction and need the manage permission. The rig and
 * well discovery endpoints and setup go straight to WellService.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.plugin.assets.AssetStateService;
import net.elsaza.liverig.plugin.assets.AssetTypeService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettingsService;
import net.elsaza.liverig.plugin.wells.dataset.DatasetStore;
import net.elsaza.liverig.plugin.wells.web.DtoType;

import org.springframework.transaction.annotation.Transactional;

@UseProxy
@Path("/")
@Consumes({"application/json"})
@Produces({"application/json"})
public class WellResource {

    private final AssetTypeService wellTypeService;
    private final WellService wellService;
    private final DatasetSettingsService datasetSettingsService;
    private final DatasetStore datasets;
    private final AssetStateService stateService;

    public WellResource(AssetTypeService wellTypeService, WellService wellService, DatasetSettingsService datasetSettingsService, DatasetStore datasets) {
        this.wellTypeService = wellTypeService;
        this.datasetSettingsService = datasetSettingsService;
        this.datasets = datasets;
        // The state part service is looked up once here, so it must already be registered on the
        // type service when this resource is built.
        this.stateService = wellTypeService.getPartService(AssetStateService.class);
        this.wellService = wellService;
    }

    @GET
    @NeedsNoAuthority
    public List<WellData> list() {
        // Each asset from the type service is cast to Well, so the injected type service must hold
        // only wells.
        return wellTypeService.list().stream()
                .map(w -> new WellData((Well) w, stateService, datasetSettingsService, datasets, DtoType.REFERENCE))
                .collect(Collectors.toList());
    }

    @GET
    @Path("/{id}")
    @NeedsAuthority({"VIEW_WELLS", "MANAGE_WELLS"})
    public WellData get(@PathParam("id") String id) {
        Well well = (Well) wellTypeService.get(id);
        // A missing id returns null, which JAX-RS sends as an empty 204 response rather than a
        // 404.
        if (well == null) return null;
        return new WellData(well, stateService, datasetSettingsService, datasets, DtoType.FULL);
    }

    @POST
    @NeedsAuthority({"MANAGE_WELLS"})
    @Transactional
    public WellData save(WellData well) throws Exception {
        // A POST to the root passes a null id on to the id-taking overload, which hands it to
        // WellData.retrieve.
        return save(null, well);
    }

    @POST
    @Path("/{id}")
    @NeedsAuthority({"MANAGE_WELLS"})
    @Transactional
    public WellData save(@PathParam("id") String id, WellData data) throws Exception {
        Well well = data.retrieve(wellTypeService, id);
        try {
            // Any failure from the type service save is wrapped in WebApplicationException, so
            // JAX-RS answers with a server error instead of letting the checked exception escape.
            wellTypeService.save(well);
        } catch (Exception e) {
            throw new WebApplicationException(e);
        }
        // The response is rebuilt from the Well object that was saved, so any id assigned during
        // the save is carried back to the caller.
        return new WellData(well, stateService, datasetSettingsService, datasets, DtoType.FULL);
    }

    @DELETE
    @Path("/{id}")
    @NeedsAuthority({"MANAGE_WELLS"})
    @Transactional
    public void delete(@PathParam("id") String id) throws Exception {
        wellTypeService.delete(id);
    }

    @GET
    @Path("/available-rigs")
    @NeedsNoAuthority
    public List<String> listRigs() throws Exception {
        return wellService.availableRigs();
    }

    @GET
    @Path("/available-wells")
    @NeedsNoAuthority
    public List<WellRigData> listWells() throws Exception {
        return wellService.availableWells();
    }

    @POST
    @Path("/setup")
    @NeedsAuthority({"ADMIN"})
    @Transactional
    public List<Well> setup() throws Exception {
        // Creates a Well for each rig-reported well name not yet stored, and returns the created
        // wells, all inside one transaction.
        return wellService.setup();
    }

}
