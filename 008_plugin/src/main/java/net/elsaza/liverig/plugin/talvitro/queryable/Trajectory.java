/*
 * Represents a trajectory object under one wellbore; without an object config, or with an empty
 * configured name, its name and uid come from the wellbore name.
 */
package net.elsaza.liverig.plugin.talvitro.queryable;

import net.elsaza.liverig.plugin.talvitro.ObjectConfig;
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig;

public class Trajectory extends Queryable {
    public Trajectory(TALVITROExtensionConfig.Wellbore wellbore, ObjectConfig objectConfig) {
        super(wellbore, objectConfig);
    }

    public Trajectory(TALVITROExtensionConfig.Wellbore wellbore) {
        super(wellbore);
    }

    @Override
    public String type() {
        // Forms the "trajectory-" start of the inherited uid().
        return "trajectory";
    }
}
