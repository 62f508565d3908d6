/*
 * Gives each queried object a display name and a unique id. These are built from a wellbore and an
 * optional object config. Subclasses supply only type(), and uid() joins that type to an escaped,
 * lowercased form of name().
 */
package net.elsaza.liverig.plugin.talvitro.queryable;

import java.util.Locale;

import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.plugin.talvitro.ObjectConfig;
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig;
import net.elsaza.liverig.util.Escapes;

import org.jetbrains.annotations.NotNull;

public abstract class Queryable {
    private final TALVITROExtensionConfig.Wellbore wellbore;
    private final ObjectConfig objectConfig;

    /**
     * The object config may be null here, and name() checks for that before reading it.
     */
    Queryable(TALVITROExtensionConfig.Wellbore well, ObjectConfig objectConfig) {
        this.wellbore = well;
        this.objectConfig = objectConfig;
    }

    Queryable(TALVITROExtensionConfig.Wellbore well) {
        this.wellbore = well;
        this.objectConfig = null;
    }

    public TALVITROExtensionConfig.Wellbore wellbore() {
        return wellbore;
    }

    public ObjectConfig objectConfig() {
        return objectConfig;
    }

    protected abstract String type();

    @NotNull
    public String uid() {
        // Lowercasing happens before underscores become hyphens. So type "log" with an escaped
        // name "Main_Run" gives "log-main-run".
        return type() + '-' + Escapes.safeIdentifier(name()).toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * The config name wins only when a config exists and its name is non-empty. Otherwise the
     * wellbore name is used, which is always the case for objects built with the one-argument
     * constructor.
     */
    public String name() {
        if (objectConfig() != null && !Strings.isNullOrEmpty(objectConfig().name()))
            return objectConfig().name();
        return wellbore().name();
    }
}
