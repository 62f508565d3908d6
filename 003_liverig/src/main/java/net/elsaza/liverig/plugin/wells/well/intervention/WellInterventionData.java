/*
 * Asset data snapshot of a WellIntervention that adds its status to the base AssetData fields.
 * updateAsset writes the base fields first, then the status, back onto the intervention.
 */
package net.elsaza.liverig.plugin.wells.well.intervention;

import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetData;

public class WellInterventionData extends AssetData {
    private String status;

    public WellInterventionData(WellIntervention well) {
        super(well);
        this.status = well.getStatus();
    }

    @Override
    public void updateAsset(Asset asset) {
        // Passing an asset that is not a WellIntervention throws ClassCastException.
        updateAsset((WellIntervention) asset);
    }

    public void updateAsset(WellIntervention wellIntervention) {
        super.updateAsset(wellIntervention);
        wellIntervention.setStatus(status);
    }


    public String getStatus() {
        return status;
    }

}
