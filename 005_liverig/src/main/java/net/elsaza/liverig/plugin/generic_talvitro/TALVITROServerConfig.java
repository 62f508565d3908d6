/*
 * Adapts the configured logs to the TALVITRO server's Config interface. Read queries are answered by
 * mapping each valid log into fresh Well, Wellbore and Log objects, and appended log data is
 * turned into events in the event lobby. Every query re-streams the log list, filters it through
 * isValid and rebuilds the objects, so nothing is cached and each valid log yields its own well
 * and wellbore. Uids are derived from names and compared case-insensitively. Logs are built as
 * LogConfig, so appendLogData can recover the originating configuration from the Log the server
 * passes back.
 */
package net.elsaza.liverig.plugin.generic_talvitro;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.DatatypeConverter;

import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapServer;
import net.elsaza.liverig.talvitro.objects.LogDateTimeIndex;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.server.Config;
import net.elsaza.liverig.talvitro.server.Curve;
import net.elsaza.liverig.talvitro.server.Log;
import net.elsaza.liverig.talvitro.server.Well;
import net.elsaza.liverig.talvitro.server.Wellbore;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TALVITROServerConfig implements Config {
    private final List<TALVITROExtensionConfig.Log> logs;
    private final EventLobby lobby;
    private final String fullQualifier;
    private final String pluginVersion;

    /**
     * Only the full qualifier string is kept from the qualifier. It becomes the source argument of
     * every lobby.enter call.
     */
    TALVITROServerConfig(List<TALVITROExtensionConfig.Log> logs, EventLobby lobby, ExtensionQualifier qualifier, String pluginVersion) {
        this.logs = logs;
        this.lobby = lobby;
        this.fullQualifier = qualifier.fullQualifier();
        this.pluginVersion = pluginVersion;
    }

    @Override
    public @NotNull CapServer getCap(ApiVers apiVers) {
        // Advertises reads of log, well and wellbore and updates of log only, in line with
        // getLogData returning no rows and appendLogData accepting writes.
        CapServer capServer = new CapServer(apiVers);
        capServer.setName("liverig");
        capServer.setVendor("Elsaza");
        capServer.setVersion(pluginVersion);
        capServer.setFunctions(ImmutableMap.of(
                "WMLS_GetFromStore", ImmutableList.of("log", "well", "wellbore"),
                "WMLS_UpdateInStore", ImmutableList.of("log")
        ));
        return capServer;
    }

    /**
     * Invalid logs are dropped here, so the mappings and appendLogData can rely on a set index
     * curve that is among the curves and on an event mode that parses.
     */
    private Stream<TALVITROExtensionConfig.Log> logs() {
        return logs.stream().filter(TALVITROExtensionConfig.Log::isValid);
    }

    @Override
    public @NotNull Iterable<Well> getWells() {
        // Returned as an Iterable lambda so that each iteration builds a new stream, since a
        // stream can be iterated only once.
        return () -> logs()
                .map(TALVITROServerConfig::mapWell)
                .iterator();
    }

    @Override
    public @Nullable Well getWell(String uid) {
        // A linear scan that rebuilds wells until the first log whose derived uid equals the
        // requested uid, ignoring case.
        return logs()
                .map(TALVITROServerConfig::mapWell)
                .filter(w -> w.getUid().equalsIgnoreCase(uid))
                .findFirst()
                .orElse(null);
    }

    @Override
    public @NotNull Iterable<Wellbore> getWellbores(String uidWell) {
        // Filters on the parent well's uid, which mapWellbore rebuilds from the same log, so a
        // wellbore and its well always come from one configured log.
        return () -> logs()
                .map(TALVITROServerConfig::mapWellbore)
                .filter(wb -> wb.getWell().getUid().equalsIgnoreCase(uidWell))
                .iterator();
    }

    @Override
    public @Nullable Wellbore getWellbore(String uidWell, String uid) {
        return logs()
                .map(TALVITROServerConfig::mapWellbore)
                .filter(wb -> wb.getUid().equalsIgnoreCase(uid)
                        && wb.getWell().getUid().equalsIgnoreCase(uidWell))
                .findFirst()
                .orElse(null);
    }

    @Override
    public @NotNull Iterable<Log> getLogs(String uidWell, String uidWellbore) {
        return () -> logs()
                .map(TALVITROServerConfig::mapLog)
                .filter(l -> l.getWellbore().getUid().equalsIgnoreCase(uidWellbore)
                        && l.getWellbore().getWell().getUid().equalsIgnoreCase(uidWell))
                .iterator();
    }

    @Override
    public @Nullable Log getLog(String uidWell, String uidWellbore, String uid) {
        // All three uids must match. The Log returned is a LogConfig, which appendLogData later
        // depends on.
        return logs()
                .map(TALVITROServerConfig::mapLog)
                .filter(l -> l.getUid().equalsIgnoreCase(uid)
                        && l.getWellbore().getUid().equalsIgnoreCase(uidWellbore)
                        && l.getWellbore().getWell().getUid().equalsIgnoreCase(uidWell))
                .findFirst()
                .orElse(null);
    }

    @Override
    public @NotNull List<Map<String, String>> getLogData(Log log, LogIndex index, LogDateTimeIndex dateTimeIndex) {
        // Reads always return no rows; data enters only through appendLogData.
        return Collections.emptyList();
    }

    @Override
    public void appendLogData(Log log, Map<String, String> units, Map<String, String> data) {
        // The cast needs a Log built by mapLog here, since only those are LogConfig. Any other Log
        // throws ClassCastException.
        LogConfig logConfig = (LogConfig) log;
        TALVITROExtensionConfig.Log config = logConfig.getConfig();

        String event_type = Escapes.safeIdentifier(config.event_type());
        String index_type = config.indexType();
        String index_curve = config.indexCurve();
        // This is null when the row lacks the index curve, and index_timestamp then yields null.
        String index_value = data.get(index_curve);
        String index_unit = unit(config, units, index_curve);
        Long index_timestamp = index_timestamp(index_type, index_value);

        // LinkedHashMap keeps insertion order, so the fixed name and index fields come first, then
        // extra, then the data fields.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("well_name", config.nameWell());
        map.put("wellbore_name", config.nameWellbore());
        map.put("log_name", config.name());
        map.put("index_type", index_type);
        map.put("index_mnemonic", index_curve);
        map.put("index_value", convertValue(config, index_curve, index_unit, index_value));
        map.put("index_uom", index_unit);
        map.put("index_timestamp", index_timestamp);
        // extra is added after the fixed fields and overwrites any of them with the same key, so
        // an extra "log_name" replaces the configured name. In ROW mode, data fields can in turn
        // overwrite extra.
        map.putAll(config.extra());

        switch (logConfig.getConfig().event_mode()) {
            case ROW:
                for (Map.Entry<String, String> e : data.entrySet()) {
                    String mnemonic = e.getKey();
                    // Each mnemonic becomes a field named by its safe identifier. The value is the
                    // raw string, or a value/uom map when event_uom is set.
                    map.put(Escapes.safeIdentifier(mnemonic), logValue(config, units, mnemonic, e.getValue()));
                }
                // ROW sends one event for the whole row, and the index curve appears again as an
                // ordinary field if it is present in data.
                lobby.enter(event_type, fullQualifier, map);
                break;

            case VALUE:
                for (Map.Entry<String, String> e : data.entrySet()) {
                    String mnemonic = e.getKey();
                    String unit = unit(config, units, mnemonic);
                    String value = e.getValue();

                    // VALUE copies the shared fields for each mnemonic so entries do not leak into
                    // one another. A row with n mnemonics yields n events.
                    Map<String, Object> entryMap = new LinkedHashMap<>(map);
                    entryMap.put("mnemonic", mnemonic);
                    entryMap.put("value", convertValue(config, mnemonic, unit, value));
                    entryMap.put("uom", unit);
                    lobby.enter(event_type, fullQualifier, entryMap);
                }
                break;
        }
    }

    private static Object logValue(TALVITROExtensionConfig.Log config, Map<String, String> units, String mnemonic, String value) {
        // Without event_uom, the raw string is kept and no type conversion happens, whereas VALUE
        // mode always runs convertValue.
        if (!config.event_uom())
            return value;

        String unit = unit(config, units, mnemonic);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("value", convertValue(config, mnemonic, unit, value));
        map.put("uom", unit);
        return map;
    }

    private static @Nullable String unit(TALVITROExtensionConfig.Log config, Map<String, String> units, String mnemonic) {
        // A unit sent with the data wins. The configured curve unit applies only when the sent
        // unit is missing or empty, and the result can be null for an unconfigured curve.
        String unit = units.get(mnemonic);
        if (Strings.isNullOrEmpty(unit)) {
            // fall back to the configured unit, if the curve is configured at all
            TALVITROExtensionConfig.Curve curve = config.curves().get(mnemonic);
            if (curve != null)
                unit = curve.unit();
        }
        return unit;
    }

    private static @Nullable Long index_timestamp(String index_type, String index_value) {
        // Only a "date time" index is parsed, as an xsd:dateTime string. Other index types and
        // unparsable values yield null rather than failing the append.
        if ("date time".equals(index_type) && !Strings.isNullOrEmpty(index_value))
            try {
                return DatatypeConverter.parseDateTime(index_value).getTimeInMillis();
            } catch (IllegalArgumentException ignored) {
            }
        return null;
    }

    /**
     * Conversion is chosen by the curve's typeLogData, and for date time also by the unit: "s"
     * gives epoch seconds, "ms" gives epoch milliseconds, and any other unit keeps the string. A
     * parse failure also keeps the original string, and so does an unconfigured mnemonic.
     */
    private static Object convertValue(TALVITROExtensionConfig.Log config, String mnemonic, String unit, String value) {
        TALVITROExtensionConfig.Curve curve = config.curves().get(mnemonic);
        if (curve == null)
            return value;

        String type = curve.typeLogData();

        if ("double".equals(type))
            try {
                return DatatypeConverter.parseDouble(value);
            } catch (NumberFormatException ignored) {
                return value;
            }
        if ("long".equals(type))
            try {
                return DatatypeConverter.parseLong(value);
            } catch (NumberFormatException ignored) {
                return value;
            }

        if ("date time".equals(type) && "s".equals(unit))
            try {
                // Integer division truncates, so a time 1999 ms after the epoch becomes 1 second.
                return DatatypeConverter.parseDateTime(value).getTimeInMillis() / 1000L;
            } catch (IllegalArgumentException ignored) {
                return value;
            }

        if ("date time".equals(type) && "ms".equals(unit))
            try {
                return DatatypeConverter.parseDateTime(value).getTimeInMillis();
            } catch (IllegalArgumentException ignored) {
                return value;
            }

        return value;
    }

    private static Well mapWell(TALVITROExtensionConfig.Log config) {
        String name = config.nameWell();
        Well well = new Well();
        well.setUid(uid(name));
        well.setName(name);
        return well;
    }

    private static Wellbore mapWellbore(TALVITROExtensionConfig.Log config) {
        String name = config.nameWellbore();
        // Each wellbore gets its own freshly built parent Well from the same log configuration.
        Wellbore wellbore = new Wellbore(mapWell(config));
        wellbore.setUid(uid(name));
        wellbore.setName(name);
        return wellbore;
    }

    private static Log mapLog(TALVITROExtensionConfig.Log config) {
        String name = config.name();
        // LogConfig carries the source configuration, so appendLogData can read the event settings
        // back from the Log.
        Log log = new LogConfig(mapWellbore(config), config);
        log.setUid(uid(name));
        log.setName(name);
        log.setIndexType(config.indexType());
        log.setIndexCurve(config.indexCurve());
        // Curves are keyed by mnemonic. Those keys come from a map and so are unique, which keeps
        // toMap from hitting a duplicate key.
        log.setCurves(config.curves().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> mapCurve(e.getKey(), e.getValue()))));
        return log;
    }

    private static Curve mapCurve(String name, TALVITROExtensionConfig.Curve config) {
        Curve curve = new Curve();
        curve.setUid(uid(name));
        curve.setUnit(config.unit());
        curve.setTypeLogData(config.typeLogData());
        return curve;
    }

    private static String uid(String name) {
        // The uid is the safe identifier of the name, lower-cased with the root locale, with
        // underscores replaced by hyphens.
        return Escapes.safeIdentifier(name).toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /**
     * A server-side Log that remembers the configuration it was built from. appendLogData casts to
     * this type to get the event settings back.
     */
    static class LogConfig extends Log {
        private final TALVITROExtensionConfig.Log config;

        LogConfig(Wellbore wellbore, TALVITROExtensionConfig.Log config) {
            super(wellbore);
            this.config = config;
        }

        public TALVITROExtensionConfig.Log getConfig() {
            return config;
        }
    }
}
