/*
 * Lists object kinds whose constant names keep mixed case. toString lowercases them, so mudLog
 * prints as mudlog, and fromString matches ignoring case.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Locale;

public enum TALVITROOjbectType {
    well,
    wellbore,
    log,
    mudLog,
    message,
    trajectory,
    wbGeometry,
    risk,
    rig,
    formationMaker;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static TALVITROOjbectType fromString(String string) throws IllegalArgumentException {
        // constant names are mixed case, so match ignoring case
        for (TALVITROOjbectType type : values()) {
            // Because matching ignores case, fromString(type.toString()) still finds the
            // mixed-case constant.
            if (type.name().equalsIgnoreCase(string)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No enum constant " + TALVITROOjbectType.class.getName() + "." + string);
    }
}
