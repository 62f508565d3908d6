/*
 * The "attributes" part of a rig, holding a RigDescription and a BOPInfo, either of which may be
 * null.
 */
package net.elsaza.liverig.plugin.wells.rig.attributes;

import net.elsaza.liverig.plugin.wells.well.attributes.BaseDescription;
import net.elsaza.liverig.plugin.wells.well.views.AttributeView;

import org.jetbrains.annotations.Nullable;

public class RigAttributesView extends AttributeView {
    @Nullable
    private RigDescription description;

    @Nullable
    private BOPInfo BOPInfo;

    @Nullable
    @Override
    public BaseDescription getDescription() {
        return description;
    }

    /**
     * The cast means any BaseDescription that is not a RigDescription throws ClassCastException
     * here, while null is accepted.
     */
    @Override
    public void setDescription(@Nullable BaseDescription description) {
        this.description = (RigDescription) description;
    }

    @Nullable
    public BOPInfo getBOPInfo() {
        return BOPInfo;
    }

    public void setBOPInfo(@Nullable BOPInfo BOPInfo) {
        this.BOPInfo = BOPInfo;
    }
}
