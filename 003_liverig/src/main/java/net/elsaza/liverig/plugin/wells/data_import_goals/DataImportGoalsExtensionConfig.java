/*
 * Holds one data import goal as parsed from extension JSON: a display name, the well data and
 * index types, and the curve headers expected for imports. The engine validates it, then create
 * stamps the qualifier and registers it in DataImportGoalsStore, which DataImportGoalsService
 * later lists as JSON.
 */
package net.elsaza.liverig.plugin.wells.data_import_goals;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.wells.data.WellDataType;
import net.elsaza.liverig.plugin.wells.data.WellIndexType;
import net.elsaza.liverig.plugin.wells.dataset.CurveInfo;

public class DataImportGoalsExtensionConfig implements ExtensionConfig {
    /**
     * Not filled from the parsed config here; create overwrites it with the extension's qualifier,
     * and the store keys goals by it.
     */
    private String qualifier;
    private String name;
    private WellDataType wellDataType;
    private WellIndexType wellIndexType;
    private List<CurveInfo> headers;

    public DataImportGoalsExtensionConfig() {}

    public String getQualifier() {
        return qualifier;
    }

    public String getName() {
        return name;
    }

    public WellDataType getWellDataType() {
        return wellDataType;
    }

    public WellIndexType getWellIndexType() {
        return wellIndexType;
    }

    public List<CurveInfo> getHeaders() {
        return headers;
    }

    @Override
    public String summarize() {
        return name;
    }

    @Override
    public Set<ExtensionRole> roles() {
        return Collections.emptySet();
    }

    @Override
    public ValidationBuilder validate(ValidationBuilder validationBuilder) {
        // Each rule flags its own field: name must be non-empty, both types non-null, and headers
        // a list with at least one entry, so an empty [] fails.
        return validationBuilder
                .required(!Strings.isNullOrEmpty(name), "name")
                .requiredNotNull(wellDataType, "wellDataType")
                .requiredNotNull(wellIndexType, "wellIndexType")
                .required(headers != null && headers.size() > 0, "headers")
                ;
    }

    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, DataImportGoalsStore dataImportGoalsStore) throws Exception {
        // Must be set before registering, since the store reads getQualifier() as the map key.
        this.qualifier = qualifier.qualifier();
        // The store's AutoCloseable, whose close removes this exact goal, is handed to
        // describeAction together with the message.
        live.describeAction("Registered data import goal " + qualifier, dataImportGoalsStore.registerDataImportGoal(this));
        return new ElementHandle.Default(live);
    }

    public ElementState test() {
        return ElementState.OK;
    }
}
