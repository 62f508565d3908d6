/*
 * Stores one parameter type's configurations in the settings node
 * home/drilling-parameter-configurations/<parameterType> as a ParameterTypeConfig whose entries
 * are raw maps. fromMap converts each map to the typed config class through a JSON tree round
 * trip. Lookups by id scan the raw maps for an "id" key, while delete and save read the whole
 * stored object, rebuild it and write it back through set. set, delete and save are synchronized
 * on this instance, so their read-modify-write steps do not interleave with each other.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import net.elsaza.live.SettingsRoot;
import net.elsaza.liverig.plugin.assets.EntityListService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.settings.SettingLogData;
import net.elsaza.liverig.plugin.settings.SettingLogReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseParametersTypeConfigService<T extends ParameterConfig>
        implements ParametersTypeConfigService<T>
{
    @NotNull
    public static final String DRILLING_PARAM_CONFIG = "drilling-parameter-configurations";
    @NotNull
    protected final SettingsNode settingsNode;
    @NotNull
    protected final EntityListService entityListService;
    @NotNull
    protected final Live live;
    @NotNull
    private final String parameterType;
    @NotNull
    private final Class<T> configClass;

    public BaseParametersTypeConfigService(@NotNull Live live, @NotNull String parameterType,
                                           @NotNull Class<T> configClass) throws Exception
    {
        SettingsRoot settings = live.settings();
        this.settingsNode = settings.home()
                .cd(DRILLING_PARAM_CONFIG)
                .cd(parameterType);
        this.parameterType = parameterType;
        this.entityListService = new EntityListService(live.data().getContext(), settings,
                live.auth().getLoggedUser());
        this.configClass = configClass;
        this.live = live;
    }

    @Override
    @NotNull
    public Class<T> getTypeClass() {
        return configClass;
    }

    @Override
    @NotNull
    public String getParameterType() {
        return parameterType;
    }

    @Override
    @Nullable
    public T fromMap(Map<String, Object> config) {
        // Yields whatever LiveJson produces for the map; get and save treat a null result as no
        // config.
        return LiveJson.fromJson(LiveJson.toJsonTree(config), configClass);
    }

    @Override
    @Nullable
    public ParameterTypeConfig get() {
        return settingsNode.get(ParameterTypeConfig.class);
    }

    @Override
    @Nullable
    public T get(String id) {
        ParameterTypeConfig parameterTypeConfig = get();
        if (parameterTypeConfig == null) {
            return null;
        }
        Collection<Map<String, Object>> configs = parameterTypeConfig.getConfigs();
        if (configs.isEmpty()) {
            return null;
        }

        // Only the first entry whose "id" equals the argument is converted. With a null id, an
        // entry with no "id" key matches, since Map.get gives null and Objects.equals(null, null)
        // is true.
        return configs.stream()
                .filter(entry -> entry != null && Objects.equals(entry.get("id"), id))
                .findFirst()
                .map(this::fromMap)
                .orElse(null);
    }

    @Override
    public synchronized ParameterTypeConfig set(@Nullable ParameterTypeConfig data) {
        settingsNode.set(data);
        return data;
    }

    @Override
    @NotNull
    public Collection<SettingLogData> loggedSettings() {
        // Reads the log entries recorded for exactly this type's settings node and wraps each in
        // SettingLogData.
        SettingLogReader loggedReader = new SettingLogReader(entityListService.getEntityContext(), settingsNode);
        return loggedReader.loggedSettingsExact()
                .map(SettingLogData::new)
                .collect(Collectors.toList());
    }

    @Override
    public synchronized void delete(@NotNull String id, @Nullable Map<String, Object> params) {
        ParameterTypeConfig loadedConfig = get();
        if (loadedConfig == null) {
            loadedConfig = new ParameterTypeConfig();
        }
        // Null entries are dropped along with the matching ones. Collecting into a Set discards
        // the stored order and merges entries whose maps are equal. When nothing is stored, an
        // empty configuration is still written.
        Set<Map<String, Object>> newConfigs = loadedConfig.getConfigs().stream()
                .filter(Objects::nonNull)
                .filter(type -> !Objects.equals(type.get("id"), id))
                .collect(Collectors.toSet());
        ParameterTypeConfig newParameterTypeConfig = new ParameterTypeConfig();
        newParameterTypeConfig.setConfigs(newConfigs);
        set(newParameterTypeConfig);
    }

    @Override
    @Nullable
    public synchronized T save(@Nullable Map<String, Object> rawData) {
        if (rawData == null) {
            return null;
        }
        T data = fromMap(rawData);
        if (data == null) {
            return null;
        }

        ParameterTypeConfig loadedConfig = get();
        if (loadedConfig == null) {
            loadedConfig = new ParameterTypeConfig();
        }

        Map<String, T> oldData = new HashMap<>();
        // Stored entries that fail conversion are left out, and for a repeated id the first entry
        // is kept. The rewrite below stores only these converted entries.
        oldData.putAll(loadedConfig.getConfigs().stream()
                .map(this::fromMap)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(ParameterConfig::getId, gt -> gt, (first, second) -> first)));

        String id = data.getId();
        // A config that is unchanged by T.equals returns early without writing.
        if (Objects.equals(oldData.get(id), data)) {
            return data;
        }
        Map<String, T> newData = new HashMap<>(oldData);
        // A null or empty id gets a random UUID before insertion. For example, saving {"name":"x"}
        // with stored ids a and b writes three entries, the new one keyed by its UUID, while
        // saving with id b replaces that entry.
        if (Strings.isNullOrEmpty(id)) {
            data.setId(UUID.randomUUID().toString());
        }
        newData.put(data.getId(), data);

        loadedConfig.setParameterConfig(newData.values());
        set(loadedConfig);
        return data;
    }
}
