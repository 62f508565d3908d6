/*
 * Serves the list of countries from a JSON resource bundled with the class, and lets a stored
 * setting restrict which countries are offered. getAll re-reads and parses the resource on every
 * call. It takes names in Portuguese or English depending on the global locale setting. get and
 * getOptions both build on it, and getOptions filters by the stored config ids only when the
 * useUserDefined option is true.
 */
package net.elsaza.liverig.plugin.wells.drilling.parameters_config.locations.countries;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SettingsNode;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Resources;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.BaseParametersTypeConfigService;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterConfig;
import net.elsaza.liverig.plugin.wells.drilling.parameters_config.ParameterTypeConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CountriesTypeConfigService extends BaseParametersTypeConfigService<ParameterConfig> {
    private static final String PT_BR = "pt_br";
    private static final String PATH = "country-list-iso-codes.json";
    public static final String COUNTRIES = "countries";
    public static final String USE_USER_DEFINED = "useUserDefined";
    /**
     * Global settings node, read on each getAll call only for its "locale" entry.
     */
    private final SettingsNode globalSettingsNode;

    public CountriesTypeConfigService(@NotNull final Live live) throws Exception {
        super(live, COUNTRIES, ParameterConfig.class);

        this.globalSettingsNode = live.settings().root().cd("/core/live.global");
    }

    @Override
    @NotNull
    public Class<ParameterConfig> getTypeClass() {
        return ParameterConfig.class;
    }

    @Override
    @Nullable
    public ParameterConfig get(@NotNull final String id) {
        // Linear search over a freshly parsed list; returns null when no country has this id.
        return this.getAll()
            .stream()
            .filter(entry -> Objects.equals(id, entry.getId()))
            .findFirst()
            .orElse(null);
    }

    @Override
    @NotNull
    public Map<String, Object> getOptions() {
        final Collection<ParameterConfig> all = this.getAll();
        final ParameterTypeConfig parameterTypeConfig = this.get();
        if (parameterTypeConfig == null)
            return ImmutableMap.of(COUNTRIES, all);

        final Map<String, Object> options = parameterTypeConfig.getOptions();
        // Filtering happens only when the useUserDefined option is exactly Boolean.TRUE. Otherwise
        // every country is returned.
        if (options.containsKey(USE_USER_DEFINED) && Objects.equals(Boolean.TRUE, options.get(USE_USER_DEFINED))) {
            final Collection<Map<String, Object>> configs = parameterTypeConfig.getConfigs();
            // With filtering on and no stored configs, the result is an empty map without even a
            // "countries" key.
            if (configs.isEmpty())
                return Collections.emptyMap();

            final Set<String> ids = configs.stream()
                .map(entry -> (String) entry.get("id"))
                .collect(Collectors.toSet());

            if (ids.isEmpty())
                return ImmutableMap.of(COUNTRIES, all);

            // Keeps only the countries whose id appears in a stored config, so stored ids that
            // match no country are simply dropped.
            return ImmutableMap.of(
                COUNTRIES,
                all.stream()
                    .filter(country -> ids.contains(country.getId()))
                    .collect(Collectors.toSet())
            );
        }

        return ImmutableMap.of(COUNTRIES, all);
    }

    @Override
    @NotNull
    public Map<String, Object> getConfigOptions() {
        return ImmutableMap.of(COUNTRIES, getAll());
    }

    @NotNull
    Collection<ParameterConfig> getAll() {
        final Map<String, String> globalSettings = this.globalSettingsNode.get(Map.class);
        // The locale defaults to "en-us" when the global settings or their "locale" entry are
        // missing.
        final String locale = globalSettings != null ? globalSettings.getOrDefault("locale", "en-us") : "en-us";

        final URL resource = getClass().getResource(PATH);
        // A missing resource throws IllegalArgumentException, while a read failure falls through
        // to an empty string and so yields an empty set.
        Preconditions.checkArgument(resource != null, "File not found: %s", PATH);

        String stringFile;
        try {
            stringFile = Resources.toString(resource, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // ignored
            stringFile = "";
        }
        if (Strings.isNullOrEmpty(stringFile))
            return Collections.emptySet();


        return Arrays.stream(LiveJson.fromJson(stringFile, CountryEntry[].class))
            .map(countryEntry -> {
                final ParameterConfig parameterConfig = new ParameterConfig();

                parameterConfig.setId(countryEntry.id);
                // Only the exact locale "pt_br" selects Portuguese names; any other value,
                // including the "en-us" default, uses the English names.
                parameterConfig.setName(PT_BR.equals(locale) ? countryEntry.name_pt : countryEntry.name_en);

                return parameterConfig;
            })
            .collect(Collectors.toSet());
    }

    /**
     * Shape of one entry in the JSON resource, filled by LiveJson through its field names.
     */
    private static class CountryEntry {
        String id;
        String name_en;
        String name_pt;
    }
}
