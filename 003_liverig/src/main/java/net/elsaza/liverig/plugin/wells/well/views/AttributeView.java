package net.elsaza.liverig.plugin.wells.well.views;

import net.elsaza.liverig.plugin.wells.well.attributes.BaseDescription;

/**
 * The "attributes" part of an asset. Each subclass keeps its own typed description field, so this
 * class holds no field and JSON sees only the subclass's one.
 */
public abstract class AttributeView {
    public abstract BaseDescription getDescription();

    public abstract void setDescription(BaseDescription description);
}
