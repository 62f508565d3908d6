/*
 * Holds one wellbore's name and its object configs and derives a uid from the name. It counts as
 * valid only when it has at least one object and every object is valid.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.util.Escapes;

import org.jetbrains.annotations.NotNull;

public class WellboreConfig {

    /**
     *  Prefix of the generated wellbore uid
     */
    private static final String UID_WELLBORE = "wellbore";

    private final String name;
    private final List<ObjectConfig> objects;

    public WellboreConfig(String name, List<ObjectConfig> objects) {
        this.name = name;
        this.objects = objects;
    }

    @NotNull
    public String uid() {
        // Uses the raw name field rather than name(). If Escapes.safeIdentifier returns "North_A",
        // the uid is "wellbore-north-a".
        return UID_WELLBORE + "-" + Escapes.safeIdentifier(name).toLowerCase(Locale.ROOT).replace('_', '-');
    }

    @NotNull
    public String name() {
        return Strings.nullToEmpty(name);
    }

    @NotNull
    public List<ObjectConfig> objects() {
        // A null list reads as empty, so isValid then returns false.
        return objects == null ? Collections.emptyList() : objects;
    }

    public boolean isValid() {
        return objects() != null &&
                !objects().isEmpty() &&
                objects().stream().allMatch(ObjectConfig::isValid);
    }
}
