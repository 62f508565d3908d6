/*
 * Read-only pair of a well name and the reporting rig's name, built from rig configs.
 */
package net.elsaza.liverig.plugin.wells.well;

public class WellRigData {
    private String name;
    private String rigName;

    public WellRigData(String name, String rigName) {
        this.name = name;
        this.rigName = rigName;
    }

    public String getName() {
        return name;
    }

    public String getRigName() {
        return rigName;
    }
}
