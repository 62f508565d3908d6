/*
 * Represents a message object under one wellbore, and adds a uid prefix besides the inherited uid;
 * the name comes from the object config, or from the wellbore when that name is missing or empty.
 */
package net.elsaza.liverig.plugin.talvitro.queryable;

import java.util.Locale;

import net.elsaza.liverig.plugin.talvitro.ObjectConfig;
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;

public class Messages extends Queryable {

    public Messages(TALVITROExtensionConfig.Wellbore wellbore) {
        super(wellbore);
    }

    public Messages(TALVITROExtensionConfig.Wellbore wellbore, ObjectConfig objectConfig) {
        super(wellbore, objectConfig);
    }

    @NotNull
    public String uidPrefix() {
        // Built with the same steps as uid(), with one trailing hyphen added, so this value always
        // equals uid() + '-'.
        return type() + '-' + Escapes.safeIdentifier(name()).toLowerCase(Locale.ROOT).replace('_', '-') + '-';
    }

    @Override
    public String type() {
        return "message";
    }
}
