/*
 * Holds the settings of an output extension that registers an AssetRestService with the live web
 * layer, and builds the periodic query text for one asset. The getters turn unset fields into
 * defaults. Missing lists become empty, an unset anonymous or uom becomes false, an unset open
 * becomes true, and unset durations fall back to the DEFAULT_ constants. create() registers the
 * service as open or non-open depending on getOpen(). getQueryFor() combines the configured curves
 * with one asset's event type, timestamp mode and extra fields, plus the caller's resolution and
 * window, into a single query string.
 */
package net.elsaza.liverig.plugin.simplerest;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;
import static com.google.common.base.Joiner.on;
import static com.google.common.base.Strings.nullToEmpty;

public class SimpleRestExtensionConfig implements ExtensionConfig {

    /**
     * getQueryFor streams this field directly rather than through getCurves, so it must be set
     * before a query is built.
     */
    @NotNull
    private List<String> curves;

    /**
     * Read by getAssets only when assets is null, so an empty assets list still takes precedence
     * over rigs.
     */
    @Nullable
    private List<Asset> rigs;

    @Nullable
    private List<Asset> assets;

    /**
     * Keyed by username and looked up by getUser; an unset map makes every lookup return null.
     */
    @Nullable
    private Map<String, User> users;

    @Nullable
    private Boolean anonymous;

    /**
     * Tri-state: only an explicit false makes the service non-open; null counts as open.
     */
    @Nullable
    private Boolean open;

    @Nullable
    private Boolean uom;

    /**
     * Fallbacks for the nullable default_* fields below. When resolution and window are passed to
     * getQueryFor, they are written with an ms suffix, so 10000 yields "every 10000 ms".
     */
    static final TimestampMode DEFAULT_TIMESTAMP_MODE = TimestampMode.SOURCE;
    static final long DEFAULT_INTERVAL = 600_000L;
    static final long DEFAULT_RESOLUTION = 10_000L;
    static final long DEFAULT_WINDOW = 60_000L;

    @Nullable
    private Long default_interval;

    @Nullable
    private Long default_resolution;

    @Nullable
    private Long default_window;

    public List<String> getCurves() {
        return curves != null ? unmodifiableList(curves) : emptyList();
    }

    public List<Asset> getAssets() {
        if (assets != null)
            return unmodifiableList(assets);
        // "rigs" is accepted when "assets" is not configured
        if (rigs != null)
            return unmodifiableList(rigs);
        return emptyList();
    }

    @Nullable
    public User getUser(String username) {
        return users != null ? users.get(username) : null;
    }

    public Boolean getAnonymous() {
        // Never returns null: both null and FALSE map to false.
        return TRUE.equals(anonymous);
    }

    public boolean getUom() {
        return TRUE.equals(uom);
    }

    public Boolean getOpen() {
        // Negated check, so null and TRUE both give true.
        return !FALSE.equals(open);
    }

    public long getDefaultInterval() {
        return default_interval != null ? default_interval : DEFAULT_INTERVAL;
    }

    public long getDefaultResolution() {
        return default_resolution != null ? default_resolution : DEFAULT_RESOLUTION;
    }

    public long getDefaultWindow() {
        return default_window != null ? default_window : DEFAULT_WINDOW;
    }

    @Override
    public String summarize() {
        return "";
    }

    @Override
    public Set<ExtensionRole> roles() {
        // Declares the output role only.
        return ExtensionRole.OUTPUT.asSet();
    }

    @Override
    public ValidationBuilder validate(ValidationBuilder builder) {
        // Adds no rules and returns the builder unchanged.
        return builder;
    }

    @Override
    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
        AssetRestService service = new AssetRestService(this, live);
        // The same service object is registered under the full qualifier either way; only the
        // registration method differs.
        if (getOpen())
            live.web().addOpenService(qualifier.fullQualifier(), service);
        else
            live.web().addService(qualifier.fullQualifier(), service);
        return new ElementHandle.Default(live);
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier) throws Exception {
        // Reports OK for any qualifier without checking anything.
        return ElementState.OK;
    }

    /**
     * The query is built as: event type, a mnemonic filter over all curves joined by "|", an
     * optional timestamp clause, a nocount flag, an extra-field binding, one projection per curve,
     * the asset's extra fields, well and rig names, then the window and resolution.
     */
    public String getQueryFor(Asset asset, long resolution, long window) {
        StringBuilder sb = new StringBuilder(asset.getEventType());
        sb.append(" mnemonic!:(");
        on('|').appendTo(sb, curves.stream().map(Escapes::formatString).iterator());
        sb.append(')');

        TimestampMode timestampMode = asset.getTimestampMode();
        // LIVE leaves the timestamp clause out; any other mode appends its property, so ADJUSTED
        // gives ".timestamp:adjusted_index_timestamp".
        if (timestampMode != TimestampMode.LIVE)
            sb.append(" .timestamp:").append(timestampMode.getProperty());

        sb.append(" .flags:nocount => ");

        sb.append("@set curve_extra(extra) as extra => ");

        // In uom mode each curve projects a (value, uom) pair wrapped in if_not_empty. The insert
        // at offset 0 puts the definition ahead of the event type.
        if (getUom()) {
            // the helper function must be defined before the query that uses it
            sb.insert(0, "def if_not_empty(v): (v |> :count > 0) ? v, null;");
            on(", ").appendTo(sb, curves.stream().map(curve->"(lastv(value:object)as value, uom):if(\\mnemonic:"
                    + Escapes.formatString(curve) + "):if_not_empty() as " + Escapes.formatIdentifier(curve)).iterator());

        } else
            on(", ").appendTo(sb, curves.stream().map(curve->"lastv(value:object):if(\\mnemonic:"
                    + Escapes.formatString(curve) + ") as " + Escapes.formatIdentifier(curve)).iterator());

        // The separator is added only when extra fields exist, so an empty list leaves no dangling
        // comma.
        if (!asset.getExtraFields().isEmpty())
            sb.append(", ");
        // Each extra field becomes a null-safe read of extra->field->value. Field names are
        // inserted as given, while curve names go through Escapes.
        on(", ").appendTo(sb, asset.getExtraFields().stream()
                .map(additionalField -> "(extra->" + additionalField + " != null ? " +
                        "extra->" + additionalField + "->value " +
                        ", null ) as " + additionalField).iterator());

        sb.append(", well_name, __type as rig_name");

        // A window of zero or less drops the "over last" clause; the "every" clause is always
        // written.
        if (window > 0)
            sb.append(" over last ").append(window).append(" ms");
        sb.append(" every ").append(resolution).append(" ms");
        return sb.toString();
    }

    /**
     * Per-user credentials from the users map; an unset password reads as the empty string.
     */
    public static class User {
        @Nullable
        private String password;

        public String getPassword() {
            return nullToEmpty(password);
        }
    }

    /**
     * Each constant names the property written after ".timestamp:". toString lower-cases and
     * fromString upper-cases, so "capture" parses back to CAPTURE; an unknown name throws
     * IllegalArgumentException from valueOf.
     */
    public static enum TimestampMode {
        SOURCE("index_timestamp"),
        ADJUSTED("adjusted_index_timestamp"),
        CAPTURE("capture_timestamp"),
        LIVE("timestamp");

        private final String property;

        TimestampMode(String property) {
            this.property = property;
        }

        public String getProperty() {
            return property;
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static TimestampMode fromString(String string) throws IllegalArgumentException {
            return valueOf(string.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Per-asset query settings, returned by getAssets and passed to getQueryFor.
     */
    public static class Asset {
        @Nullable
        private String event_type;

        @Nullable
        private String timestamp_mode;

        @Nullable
        private List<String> extra_fields;

        public String getEventType() {
            return nullToEmpty(event_type);
        }

        public List<String> getExtraFields() {
            return extra_fields != null ? unmodifiableList(extra_fields) : emptyList();
        }

        public TimestampMode getTimestampMode() {
            // Parsed on every call, so an invalid string throws here rather than when the config
            // loads; unset means SOURCE.
            return timestamp_mode != null ? TimestampMode.fromString(timestamp_mode) : DEFAULT_TIMESTAMP_MODE;
        }
    }
}
