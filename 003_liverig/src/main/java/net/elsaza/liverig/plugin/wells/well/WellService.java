/*
 * Stores wells as settings nodes under a wells root and matches them against the well names that
 * rigs report through the rig config cache. Reads fill each well's rig name from that match: one
 * reporting rig sets the name, while several clear it and record the conflict. Saving assigns ids
 * from a persisted counter. It rejects a new well whose name collides with a stored one, comparing
 * names lower-cased and trimmed. The discovery methods list rigs and rig-reported wells, and setup
 * turns each reported well not yet stored into a new active well.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsOptions;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.EntityListService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WellService {
    /**
     * Orders and matches names by their normalized form, so a TreeSet built with it treats "
     * Alpha" and "alpha" as one entry.
     */
    private static final Comparator<String> WELL_NAME_COMPARATOR =
            Comparator.comparing(WellService::wellNameNormalizer);

    private static String wellNameNormalizer(final String name) {
        // Lower-cases with the root locale, so the result does not depend on the server's default
        // locale, then trims; null passes through as null.
        return name != null ? name.toLowerCase(Locale.ROOT).trim() : null;
    }

    public static final String WELLS_SETTINGS_ROOT = "wells";
    public static final String NEXT_WELL_ID = "nextWellId";

    private final WellServiceRigConfigsCache rigConfigs;

    private final SettingsNode wellsRoot;
    private final SettingsNode nextWellId;

    public WellService(WellServiceRigConfigsCache rigConfigs, SettingsRoot settings) {
        this.rigConfigs = rigConfigs;

        wellsRoot = settings.home().cd(WELLS_SETTINGS_ROOT);
        // The id counter lives in a sibling node of the wells root, not under it, so it never
        // appears as a child well in list.
        nextWellId = settings.home().cd(NEXT_WELL_ID);
    }

    SettingsNode getWellsRootSettingsNode() {
        return wellsRoot;
    }

    public Well get(String id) {
        if (id == null) {
            return null;
        }
        Well well = wellsRoot.cd(id).get(Well.class);
        if (well != null) {
            // get fills only the rig name: when several rigs report this well name the lookup
            // returns null, and unlike list no conflict list is set.
            String rigName = getRigNameRelatedToWell(well.getName());
            well.setRigName(rigName);
        }
        return well;
    }

    private Map<String, List<String>> getWellRigMap() {
        // Rebuilt on every call from the cached rig configs. For example, rigs R1 and R2 both
        // reporting "Alpha " give the entry alpha -> [R1, R2].
        return wellsFromRigs().stream()
                .collect(Collectors.groupingBy(
                        wellRig -> wellNameNormalizer(wellRig.getName()),
                        Collectors.mapping(WellRigData::getRigName, Collectors.toList())));
    }

    public List<Well> list() {
        Map<String, List<String>> wellRigMap = getWellRigMap();
        return wellsRoot.children().stream()
                .map(node -> node.get(Well.class))
                .filter(Objects::nonNull)
                .peek(well -> {
                    String wellName = wellNameNormalizer(well.getName());
                    List<String> rigs = wellRigMap.get(wellName);
                    // A well that no rig reports keeps the rig fields it was loaded with.
                    if (rigs != null) {
                        if (rigs.size() > 1) {
                            well.setRigName(null);
                            well.setRigConflicts(rigs);
                        } else {
                            well.setRigName(rigs.get(0));
                        }
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Names of all stored wells in a TreeSet ordered by normalized name, so contains matches
     * ignoring case and surrounding spaces; unnamed wells are left out.
     */
    private TreeSet<String> wellNames() {
        return list().stream()
                .map(Asset::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(() -> new TreeSet<>(WELL_NAME_COMPARATOR)));
    }

    @NotNull
    public synchronized String save(Well well) throws Exception {
        if (well.getId() == null) {
            // wellNames is TreeSet with case-insensitive comparator
            if (well.getName() != null && wellNames().contains(well.getName())) {
                throw new Exception("Well name already taken");
            }
            well.setId(newWellId());
        }
        String id = well.getId();
        // Writing to the id's node both creates a new well and overwrites an existing one.
        wellsRoot.cd(id).set(well);
        return id;
    }

    public void delete(String id) {
        wellsRoot.cd(id).delete();
    }

    @NotNull
    private SettingLogReader settingLogReader(@NotNull String assetId, EntityListService entityListService) {
        // The log reader works on the well's own node under the wells root.
        return new SettingLogReader(entityListService.getEntityContext(), wellsRoot.cd(assetId));
    }

    @NotNull
    public Collection<SettingLogData> assetLoggedSettings(@NotNull String assetId, EntityListService entityListService) {
        SettingLogReader loggedReader = settingLogReader(assetId, entityListService);
        return loggedReader.loggedSettingsExact()
                .map(SettingLogData::new)
                .collect(Collectors.toList());
    }

    @Nullable
    public Well loggedAssetById(@NotNull String assetId, @NotNull Integer settingsId, EntityListService entityListService) {
        SettingLogReader loggedReader = settingLogReader(assetId, entityListService);
        return loggedReader.loggedSettingsById(settingsId, Well.class);
    }

    private synchronized String newWellId() {
        // The counter update runs with settings logging disabled.
        return nextWellId.withOptions(new SettingsOptions().enableLog(false), () -> {
            Long id = nextWellId.get(Long.class);
            // A missing or zero counter starts at 1. For example, a stored 5 returns "5" and
            // leaves 6 for the next well.
            if (id == null || id == 0) {
                id = 1L;
            }
            nextWellId.set(id + 1);
            return id.toString();
        });
    }

    public List<String> availableRigs() {
        ArrayList<String> rigs = new ArrayList<>();
        for (WellRigData config : getConfigs()) {
            // Includes rigs that report no well name; rigs with an empty name are skipped, and
            // duplicate names are kept.
            if (config != null && !Strings.isNullOrEmpty(config.getRigName())) {
                rigs.add(config.getRigName());
            }
        }
        return rigs;
    }

    private List<WellRigData> getConfigs() {
        return rigConfigs.getConfigs();
    }

    public List<WellRigData> availableWells() {
        TreeSet<String> wellNames = wellNames();
        // Keeps the rig-reported wells that have no stored well of the same normalized name; the
        // same name reported by two rigs appears twice.
        return wellsFromRigs().stream()
                .filter(w -> !wellNames.contains(w.getName()))
                .collect(Collectors.toList());
    }

    public List<WellRigData> wellsFromRigs() {
        ArrayList<WellRigData> wellNames = new ArrayList<>();
        for (WellRigData config : getConfigs()) {
            // Both names must be non-empty; the cache yields entries with a null well name when a
            // rig has no well_name state.
            if (config != null
                    && !Strings.isNullOrEmpty(config.getName())
                    && !Strings.isNullOrEmpty(config.getRigName())) {
                wellNames.add(new WellRigData(config.getName(), config.getRigName()));
            }
        }
        return wellNames;
    }

    public List<Well> setup() throws Exception {
        // Collected into a normalized TreeSet, so a name reported by several rigs, or in different
        // case, creates one well, using the spelling met first.
        Collection<String> uncreatedWells = availableWells().stream()
                .map(WellRigData::getName)
                .collect(Collectors.toCollection(() -> new TreeSet<>(WELL_NAME_COMPARATOR)));

        List<Well> wells = new ArrayList<>();
        for (String name: uncreatedWells) {
            Well w = new Well();
            w.setName(name);
            w.setStatus(WellStatus.ACTIVE);
            wells.add(w);
            // Each well goes through this class's save directly, so the asset observers kept by
            // WellTypeService are not called. A failure propagates, and the remaining names are
            // not created.
            save(w);
        }

        return wells;
    }

    public List<String> getRigConflictsRelatedToWell(String wellName) {
        // Returns the rig list only when more than one rig reports the name; zero or one rig gives
        // null.
        List<String> rigs = getWellRigMap().get(wellNameNormalizer(wellName));
        if (rigs == null) return null;
        if (rigs.size() > 1) return rigs;
        return null;
    }

    public String getRigNameRelatedToWell(String wellName) {
        // Returns a rig name only when exactly one rig reports the well; a conflict or no match
        // gives null.
        List<String> rigs = getWellRigMap().get(wellNameNormalizer(wellName));
        if (rigs == null) return null;
        if (rigs.size() > 1) return null;
        return rigs.get(0);
    }

}
