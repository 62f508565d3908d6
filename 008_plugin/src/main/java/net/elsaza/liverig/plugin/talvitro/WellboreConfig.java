/*
 * Holds one wellbore's name and its object configs. It derives a lowercase, hyphenated uid from
 * the name, and treats the wellbore as valid only when it has at least one object and every object
 * is valid.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;

public class WellboreConfig {
    private final static String UID_WELLBORE = "wellbore";

    private final String name;
    private final List<ObjectConfig> objects;

    public WellboreConfig(String name, List<ObjectConfig> objects) {
        this.name = name;
        this.objects = objects;
    }

    @NotNull
    public String uid() {
        // E.g. if safeIdentifier yields "Main_Bore", the uid is "wellbore-main-bore".
        return UID_WELLBORE + '-' + Escapes.safeIdentifier(name).toLowerCase(Locale.ROOT).replace('_', '-');
    }

    @NotNull
    public String name() {
        return Strings.nullToEmpty(name);
    }

    @NotNull
    public List<ObjectConfig> objects() {
        return objects == null ? Collections.<ObjectConfig>emptyList() : objects;
    }

    public boolean isValid() {
        // A null or empty object list counts as invalid.
        return objects() != null && !objects().isEmpty() && objects().stream().allMatch(ObjectConfig::isValid);
    }
}
