package net.elsaza.liverig.plugin.talvitro.queryable;

import com.google.common.base.Strings;

import java.util.Locale;

import net.elsaza.liverig.plugin.talvitro.ObjectConfig;
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;

/**
 * Base for a TALVITRO object type queried under one wellbore; the object config may be null, in
 * which case names come from the wellbore.
 */
public abstract class Queryable {
    private final TALVITROExtensionConfig.Wellbore wellbore;
    private final ObjectConfig objectConfig;

    Queryable(TALVITROExtensionConfig.Wellbore wellbore, ObjectConfig objectConfig) {
        this.wellbore = wellbore;
        this.objectConfig = objectConfig;
    }

    Queryable(TALVITROExtensionConfig.Wellbore wellbore) {
        this.wellbore = wellbore;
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
        // Yields e.g. "log-" plus the escaped name, lowercased with Locale.ROOT so the result does
        // not change with the default locale, and with underscores turned into hyphens.
        return type() + '-' + Escapes.safeIdentifier(name()).toLowerCase(Locale.ROOT).replace('_', '-');
    }

    // The object's own configured name wins; otherwise fall back to the wellbore name
    public String name() {
        // A null config or an empty name both fall through to the wellbore name.
        if (objectConfig() != null && !Strings.isNullOrEmpty(objectConfig().name()))
            return objectConfig().name();
        return wellbore().name();
    }
}
