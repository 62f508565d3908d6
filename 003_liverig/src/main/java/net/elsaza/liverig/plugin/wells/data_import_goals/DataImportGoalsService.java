/*
 * Serves the registered data import goals as a JSON array over GET, with no authority required,
 * reading from the same DataImportGoalsStore the extension fills.
 */
package net.elsaza.liverig.plugin.wells.data_import_goals;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.NeedsNoAuthority;
import net.elsaza.live.UseProxy;

@UseProxy
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class DataImportGoalsService {
    private final DataImportGoalsStore dataImportGoalsStore;

    DataImportGoalsService(DataImportGoalsStore dataImportGoalsStore) {
        this.dataImportGoalsStore = dataImportGoalsStore;
    }

    @GET
    @NeedsNoAuthority
    public List<DataImportGoalsExtensionConfig> listConfigs() {
        // The store returns a new list, so goals added or removed later do not change an already
        // returned response.
        return dataImportGoalsStore.list();
    }
}
