/*
 * Represents a log object under one wellbore, whose uid is "log-" followed by the lowercased name
 * with underscores turned into hyphens.
 */
package net.elsaza.liverig.plugin.talvitro.queryable;

import net.elsaza.liverig.plugin.talvitro.ObjectConfig;
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig;

public class Log extends Queryable {
    public Log(TALVITROExtensionConfig.Wellbore wellbore, ObjectConfig objectConfig) {
        super(wellbore, objectConfig);
    }

    public Log(TALVITROExtensionConfig.Wellbore wellbore) {
        super(wellbore);
    }

    @Override
    public String type() {
        // Used as the leading part of the inherited uid().
        return "log";
    }
}
