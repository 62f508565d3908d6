/*
 * Holds the settings of an output extension that serves well data over SOAP and turns them into
 * running elements. It either acts as a store that answers queries at an endpoint, or as a sender
 * that pushes logs for each well on a schedule. Raw fields are read through accessors that fill in
 * defaults, apply caps and parse enums. Well entries resolve through the rig registry into Well
 * and Wellbore views. The logs, messages and trajectories lookups walk those views in two passes:
 * entries without a wellbores list go through the protected get factories, and entries with one go
 * through per-wellbore object configs. create builds one shared querier first, then either
 * publishes the endpoint or starts one sender per valid well.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.ws.Endpoint;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.Live;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.rigs.RigRegistry;
import net.elsaza.liverig.plugin.talvitro.config.LogObjectQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.LogQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.MessagesObjectQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.MessagesQueryConfig;
import net.elsaza.liverig.plugin.talvitro.config.TrajectoryConfig;
import net.elsaza.liverig.plugin.talvitro.queryable.Log;
import net.elsaza.liverig.plugin.talvitro.queryable.Messages;
import net.elsaza.liverig.plugin.talvitro.queryable.Trajectory;
import net.elsaza.liverig.plugin.talvitro.writer.CustomDataQuerierWriter;
import net.elsaza.liverig.util.ContextClassLoaderAutoCloseable;
import net.elsaza.liverig.util.Default;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.liverig.talvitro.BasicAuthenticationHandler;
import net.elsaza.liverig.talvitro.StoreSoapPortService;
import net.elsaza.pipes.time.Period;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TALVITROExtensionConfig implements ExtensionConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(TALVITROExtensionConfig.class);

    /**
     * Hard ceiling for event_limit(): whatever Default.positive_or_default yields is clipped to
     * this value.
     */
    private static final int MAX_EVENT_LIMIT = 100_000;
    private static final long DEFAULT_SENDER_INTERVAL = 60_000;
    private static final long DEFAULT_SENDER_DELAY = 60_000;
    private static final long DEFAULT_SENDER_WINDOW = 120_000;
    private static final int DEFAULT_SENDER_CONNECT_TIMEOUT = 15_000;
    private static final int DEFAULT_SENDER_REQUEST_TIMEOUT = 15_000;

    private String endpoint;
    private Integer event_limit;
    private String span_limit;
    private String query_report_event_type;
    private List<WellConfig> wells = Collections.emptyList();
    private Map<String, User> users = Collections.emptyMap();
    private Boolean anonymous;
    private String timestamp_mode;
    private String mode;
    private String sender_username;
    private String sender_password;
    private Long sender_interval;
    private Long sender_delay;
    private Long sender_window;
    private String sender_report_event_type;
    private String query_extra;
    private Integer sender_connect_timeout;
    private Integer sender_request_timeout;

    /**
     * Entry of the users map. Its password feeds userPassword, which the store endpoint's basic
     * authentication uses for password lookups.
     */
    public static class User {
        private String password;

        User(String password) {
            this.password = password;
        }

        public String password() {
            // A null password comes back as an empty string, so a listed user always gets a
            // non-null result, unlike an unknown user in userPassword.
            return Strings.nullToEmpty(password);
        }
    }

    /**
     * One configured well entry. Its accessors substitute defaults for unset values, so callers
     * never receive null text or a null index type.
     */
    public static class WellConfig {
        private static final IndexType DEFAULT_INDEX_TYPE = IndexType.DATE_TIME;
        static final String DEFAULT_TIMESTAMP_MNEMONIC = "TIME";
        static final String DEFAULT_DEPTH_MNEMONIC = "DEPTH";
        static final String DEFAULT_DEPTH_UNIT = "m";
        private String name;
        private String event_type;
        private String index_type;
        private String timestamp_mnemonic;
        private String depth_mnemonic;
        private String depth_unit;
        private String curve_set;
        private Boolean include_extra;
        private List<WellboreConfig> wellbores;

        public WellConfig(String name, String event_type, Boolean include_extra) {
            this.name = name;
            this.event_type = event_type;
            this.include_extra = include_extra;
        }

        @VisibleForTesting
        WellConfig(String name, String event_type, String index_type, String depth_unit, Boolean include_extra) {
            this(name, event_type, include_extra);
            this.index_type = index_type;
            this.depth_unit = depth_unit;
        }

        @NotNull
        public String name() {
            return Strings.nullToEmpty(name);
        }

        @NotNull
        public String event_type() {
            return Strings.nullToEmpty(event_type);
        }

        @NotNull
        public IndexType index_type() {
            // Null or empty text falls back to DATE_TIME. Other text goes through
            // IndexType.fromString, so 'measured depth' maps to MEASURED_DEPTH, and an unknown
            // word throws IllegalArgumentException from this call.
            return Strings.isNullOrEmpty(index_type) ? DEFAULT_INDEX_TYPE : IndexType.fromString(index_type);
        }

        @NotNull
        public String timestamp_mnemonic() {
            return Strings.isNullOrEmpty(timestamp_mnemonic) ? DEFAULT_TIMESTAMP_MNEMONIC : timestamp_mnemonic;
        }

        @NotNull
        public String depth_mnemonic() {
            return Strings.isNullOrEmpty(depth_mnemonic) ? DEFAULT_DEPTH_MNEMONIC : depth_mnemonic;
        }

        @NotNull
        public String depth_unit() {
            return Strings.isNullOrEmpty(depth_unit) ? DEFAULT_DEPTH_UNIT : depth_unit;
        }

        @NotNull
        public String curve_set() {
            return Strings.nullToEmpty(curve_set);
        }

        public boolean include_extra() {
            // Only an explicit true enables extras; null counts as false.
            return Boolean.TRUE.equals(include_extra);
        }

        /**
         * Validity rests only on event_type, which is the key for the rig registry lookup in
         * getConfig and the label of each sender action. The name may still be empty.
         */
        public boolean isValid() {
            return !Strings.isNullOrEmpty(this.event_type);
        }

        @NotNull
        public List<WellboreConfig> wellbores() {
            // An absent list reads as empty. Emptiness is what separates flat entries from nested
            // ones in wells(uid, registry, newConfig).
            return wellbores == null ? Collections.<WellboreConfig>emptyList() : wellbores;
        }

        @Nullable
        public CustomDataQuerierWriter customDataQuerierWriter() {
            // The base entry supplies no writer. Well.customDataQuerierWriter delegates here, so a
            // subclass of WellConfig can supply one.
            return null;
        }
    }

    /**
     * Pairs a WellConfig with names resolved either from the well's own name or from a rig
     * registry config. Most getters simply delegate to the WellConfig.
     */
    public static class Well {
        private final WellConfig wellConfig;
        private final WellWellboreConfig config;

        public Well(WellConfig wellConfig, RigRegistry.Config config) {
            this.wellConfig = wellConfig;
            this.config = new WellWellboreConfig(config);
        }

        public Well(WellConfig wellConfig, WellWellboreConfig config) {
            this.wellConfig = wellConfig;
            this.config = config;
        }

        public WellConfig getWellConfig() {
            return wellConfig;
        }

        public WellWellboreConfig getConfig() {
            return config;
        }

        @NotNull
        public String uid() {
            // Lower-cases the safeIdentifier form of name() and turns underscores into hyphens, so
            // a safe identifier 'North_A' becomes 'north-a'. The uid lookup in wells compares
            // request uids against this value.
            return Escapes.safeIdentifier(name()).toLowerCase(Locale.ROOT).replace('_', '-');
        }

        public String name() {
            String name = wellConfig.name();
            // The configured name wins. Only an empty one falls back to the well name from the
            // resolved config, which may itself be empty.
            return name.isEmpty() ? config.well_name() : name;
        }

        @NotNull
        public String event_type() {
            return wellConfig.event_type();
        }

        @NotNull
        public IndexType index_type() {
            return wellConfig.index_type();
        }

        @NotNull
        public String timestamp_mnemonic() {
            return wellConfig.timestamp_mnemonic();
        }

        @NotNull
        public String depth_mnemonic() {
            return wellConfig.depth_mnemonic();
        }

        @NotNull
        public String depth_unit() {
            return wellConfig.depth_unit();
        }

        @NotNull
        public String index_mnemonic() {
            // Both depth index types share the depth mnemonic, the depth unit and the double data
            // type. Only DATE_TIME switches to the timestamp mnemonic, 'ms' and 'date time'.
            return index_type() == IndexType.DATE_TIME ? timestamp_mnemonic() : depth_mnemonic();
        }

        @NotNull
        public String index_unit() {
            return index_type() == IndexType.DATE_TIME ? "ms" : depth_unit();
        }

        @NotNull
        public String index_data_type() {
            return index_type() == IndexType.DATE_TIME ? "date time" : "double";
        }

        @NotNull
        public String curve_set() {
            return wellConfig.curve_set();
        }

        public boolean include_extra() {
            return wellConfig.include_extra();
        }

        public boolean isValid() {
            // getWell drops a Well whose resolved name is empty, so every Well returned from the
            // wells lookups has a non-empty name.
            return !name().isEmpty();
        }

        public List<WellboreConfig> wellbores() {
            return wellConfig.wellbores();
        }

        @Nullable
        public CustomDataQuerierWriter customDataQuerierWriter() {
            return wellConfig.customDataQuerierWriter();
        }
    }

    /**
     * View of one wellbore under a Well. The one-argument constructor stands for the implicit
     * wellbore of a flat well entry; the named one stands for an entry of the well's wellbores
     * list.
     */
    public static class Wellbore {
       private static final String UID_WELLBORE = "wellbore";
       public final String name;
       private final Well well;

       public Wellbore(Well well) {
           this.well = well;
           this.name = "";
       }

       public Wellbore(Well well, String name) {
           this.well = well;
           this.name = name;
       }

       public Well well() {
           return well;
        }

       @NotNull
       public String uid() {
           // Prefixes the normalised name with 'wellbore-', so a wellbore named 'Main' gets a uid
           // such as 'wellbore-main'. Request uids are compared against this value, and it is what
           // gets passed to filter.
           return UID_WELLBORE + "-" + Escapes.safeIdentifier(name()).toLowerCase(Locale.ROOT).replace('_', '-');
       }

        public String name() {
           // Falls back step by step: own name, then the config's wellbore name, then its well
           // name, then the WellConfig name. For a flat well configured as 'A', the config holds
           // well name 'A' and no wellbore name, so the wellbore is also named 'A'.
           String name = Strings.nullToEmpty(this.name);
           name = name.isEmpty() ? well.getConfig().wellbore_name() : name;
           name = name.isEmpty() ? well.getConfig().well_name() : name;
           return name.isEmpty()? well.getWellConfig().name() : name;
       }
   }

    /**
     * toString and fromString convert between the constants and lower-case text with spaces; for
     * example VERTICAL_DEPTH becomes 'vertical depth'.
     */
    public enum IndexType {
        DATE_TIME,
        MEASURED_DEPTH,
        VERTICAL_DEPTH;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }

        public static IndexType fromString(String string) throws IllegalArgumentException {
            // Matching ignores case and accepts a space or an underscore between words. A null
            // argument throws NullPointerException before valueOf runs.
            return valueOf(string.replace(' ', '_').toUpperCase(Locale.ROOT));
        }
    }

    public enum TimestampMode {
        SOURCE,
        ADJUSTED,
        CAPTURE,
        LIVE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * timestamp_mode() catches both exceptions from this call and maps them to SOURCE.
         */
        static TimestampMode fromString(String string) throws IllegalArgumentException {
            return valueOf(string.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Chooses what create builds: STORE publishes a SOAP endpoint, and SENDER schedules one sender
     * querier per valid well.
     */
    public enum Mode {
        STORE,
        SENDER;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        static Mode fromString(String string) throws IllegalArgumentException {
            return valueOf(string.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * These protected hooks let a subclass change the fallbacks. The default endpoint is used only
     * in STORE mode, and a null from either report event type hook disables that reporter.
     */
    @Nullable
    protected String default_endpoint() {
        return "http://127.0.0.1:52535/liverig/talvitro";
    }

    @NotNull
    protected String default_span_limit() {
        return "1 hour";
    }

    @Nullable
    protected String default_query_report_event_type() {
        return "talvitro_query_event";
    }

    @Nullable
    protected String default_sender_report_event_type() {
        return "talvitro_sender_event";
    }

    @NotNull
    protected FilteredCurves filterCurves(StandardCurves standardCurves) {
        return new FilteredCurves(standardCurves);
    }

    @NotNull
    public Function<String, String> mnemonicRenamer(Log log) {
        // The base config leaves mnemonics taken from a log unchanged.
        return Function.identity();
    }

    @NotNull
    public Function<String, String> mnemonicRenamer(Map<String, String> curveMap) {
        // A null map means no renaming. Otherwise unmapped names pass through: with
        // {"DEPT":"DEPTH"}, "DEPT" becomes "DEPTH" and "GR" stays "GR".
        return curveMap == null ? Function.identity() : mnemonic -> curveMap.getOrDefault(mnemonic, mnemonic);
    }

    @Nullable
    public String query_extra(String timestamp) {
        // The base config ignores the timestamp and returns the configured text as is; a subclass
        // override can make use of it.
        return query_extra;
    }

    @Nullable
    public String endpoint() {
        // A configured endpoint is trimmed. Without one, STORE mode uses default_endpoint() and
        // SENDER mode yields null, which validate then passes to requiredValue.
        return endpoint != null ? endpoint.trim() : Mode.STORE.equals(mode()) ? default_endpoint() : null;
    }

    @Nullable
    public Integer event_limit() {
        // The resolved limit is clipped to MAX_EVENT_LIMIT; a configured 250_000, for example,
        // becomes 100_000.
        return Math.min(Default.positive_or_default(event_limit, Integer.MAX_VALUE), MAX_EVENT_LIMIT);
    }

    @NotNull
    public String span_limit() {
        return span_limit != null ? span_limit : default_span_limit();
    }

    @NotNull
    private Period spanLimitPeriod(Live live) throws Exception {
        // The span limit text ('1 hour' unless configured) is parsed by the live time service's
        // period parser. Any parse exception propagates out of createTalvitroQuerier and so out of
        // create.
        return live.time().getPeriodParser().parsePeriod(span_limit());
    }

    @Nullable
    public String query_report_event_type() {
        return query_report_event_type != null ? query_report_event_type : default_query_report_event_type();
    }

    @Nullable
    public String sender_report_event_type() {
        return sender_report_event_type != null ? sender_report_event_type : default_sender_report_event_type();
    }

    @Nullable
    private TALVITROQuerierReporter querierReporter(Live live, ExtensionQualifier qualifier) throws Exception {
        String event_type = query_report_event_type();
        // Both a null default and an explicitly configured empty string disable reporting. With
        // the field set to '', the default is skipped because the field is non-null, and the empty
        // value then returns null here.
        if (Strings.isNullOrEmpty(event_type))
            return null;
        return new TALVITROQuerierReporter(live, qualifier, event_type);
    }

    @Nullable
    private TALVITROSenderReporter senderReporter(Live live, ExtensionQualifier qualifier) throws Exception {
        String event_type = sender_report_event_type();
        // Same rule as querierReporter. createSender hands a null reporter on to every sender
        // querier.
        if (Strings.isNullOrEmpty(event_type))
            return null;
        return new TALVITROSenderReporter(live, qualifier, event_type);
    }

    @NotNull
    public List<WellConfig> wells() {
        // Returns an unmodifiable view, so callers cannot change the configured list through it.
        return this.wells != null ? Collections.unmodifiableList(this.wells) : Collections.<WellConfig>emptyList();
    }

    public List<Well> wells(String uid, RigRegistry rigRegistry, boolean newConfig) {
        // Keeps flat entries (those with no wellbores list) when newConfig is false and nested
        // entries when it is true. Each entry is then resolved through getWell, and entries that
        // cannot be resolved or have no name are dropped.
        List<Well> wells = wells()
                .stream()
                .filter(wellConfig -> !wellConfig.wellbores().isEmpty() == newConfig)
                .map(wellConfig -> getWell(wellConfig, rigRegistry)).filter(Objects::nonNull)
                .collect(Collectors.toList());
        // Without a uid, every resolved well is returned. Otherwise only the first well whose uid
        // matches is returned, so of two wells sharing a uid, only the earlier one can be reached.
        if(Strings.isNullOrEmpty(uid)){
            return wells;
        }

        for (Well well : wells){
            if(uid.equals(well.uid())){
                return Collections.singletonList(well);
            }
        }

        return Collections.emptyList();
    }

    public List<Well> wells(String uid, RigRegistry rigRegistry) {
        // Defaults to the flat entries.
        return wells(uid, rigRegistry, false);
    }

    public List<Wellbore> wellbores(String uidWell, String uid, RigRegistry rigRegistry) {
        return wellbores(uidWell, uid, rigRegistry, false);
    }

    public List<Wellbore> wellbores(String uidWell, String uid, RigRegistry rigRegistry, boolean newConfig) {
        // Wells are narrowed by uidWell first; the wellbore uid then filters only within those
        // wells.
        List<Well> wells = wells(uidWell, rigRegistry,  newConfig);
        List<Wellbore> wellbores = new ArrayList<>(wells.size());
        for (Well well : wells) {
            // Only flat wells can reach this branch, because wells(…, true) keeps just entries
            // with a non-empty wellbores list. A flat well yields exactly one implicit wellbore.
            if(well.getWellConfig().wellbores().isEmpty()){
                Wellbore wellbore = getWellbore(well);
                if (Strings.isNullOrEmpty(uid) || uid.equals(wellbore.uid()))
                    wellbores.add(wellbore);
                continue;
            }

            // A nested well yields one wellbore per listed config. When the config's name is
            // empty, the name falls back as Wellbore.name describes.
            for (WellboreConfig wellboreConfig : well.getWellConfig().wellbores()){
                Wellbore wellbore = getWellbore(well, wellboreConfig.name());
                if (Strings.isNullOrEmpty(uid) || uid.equals(wellbore.uid()))
                    wellbores.add(wellbore);
            }
        }
        return wellbores;
    }

    public List<Log> logs(TALVITROQueryParser.TALVITROQuery query, RigRegistry rigRegistry) {
        String uidWell = query.getUidWell();
        String uidWellbore = query.getUidWellbore();
        String uid = query.getUid();
        String indexType = query.getIndexType();

        // First pass covers flat wells. Each wellbore contributes the logs from getLogs(wellbore),
        // one per wellbore in the base class, filtered by log uid only; the query's index type is
        // not applied here.
        List<Wellbore> wellbores = wellbores(uidWell, uidWellbore, rigRegistry);
        List<Log> logs = new ArrayList<>();

        for (Wellbore wellbore : wellbores) {
            for(Log log : getLogs(wellbore)) {
                if (Strings.isNullOrEmpty(uid) || uid.equals(log.uid())) {
                    logs.add(log);
                }
            }
        }

        // Second pass covers nested wells. Every LOG object config under a matching wellbore
        // config yields logs, and both the log uid and the index type text must match when given.
        // The results of both passes are appended in order.
        wellbores = wellbores(uidWell, uidWellbore, rigRegistry, true);

        for(Wellbore wellbore : wellbores){
            filter(wellbore.well(), wellbore.uid(), ObjectType.LOG).forEach(objectConfig -> {
                for(Log log : getLogs(wellbore, objectConfig)) {
                    if ((Strings.isNullOrEmpty(uid) || uid.equals(log.uid()))
                            && (Strings.isNullOrEmpty(indexType) || indexType.equals(objectConfig.indexType().toString()))) {
                        logs.add(log);
                    }
                }
            });
        }
        return logs;
    }

    public List<Trajectory> trajectorys(String uidWell, String uidWellbore, String uid, RigRegistry rigRegistry) {
        List<Trajectory> trajectories = new ArrayList<>();

        // Only nested wells are searched, because flat wells have no object configs; the
        // one-argument getTrajectorys is not consulted on this path.
        List<Wellbore> wellbores = wellbores(uidWell, uidWellbore, rigRegistry, true);

        for(Wellbore wellbore : wellbores){
            filter(wellbore.well(), wellbore.uid(), ObjectType.TRAJECTORY).forEach(objectConfig -> {
                for(Trajectory trajectory : getTrajectorys(wellbore, objectConfig)) {
                    if (Strings.isNullOrEmpty(uid) || uid.equals(trajectory.uid())) {
                            trajectories.add(trajectory);
                    }
                }
            });
        }
        return trajectories;
    }

    /**
     * Collects object configs of the requested type from each wellbore config of the well whose
     * uid equals uidWellbore, or from all of them when uidWellbore is empty. Callers pass the
     * Wellbore's computed uid. Each wellbore config searched is logged at info level.
     */
    private List<ObjectConfig> filter(Well well, String uidWellbore, ObjectType objectType){
        List<ObjectConfig> configs = new ArrayList<>();
        LOGGER.info("Looking for {} wellbore uid:{} in well uid:{} in {} wellbores", objectType , uidWellbore, well.uid(),well.wellbores().size());
        for(WellboreConfig wellboreConfig : well.wellbores()) {
            LOGGER.info("Searching in wellbore uid:{}...", wellboreConfig.uid());
            if(Strings.isNullOrEmpty(uidWellbore) || uidWellbore.equals(wellboreConfig.uid())){
                wellboreConfig.objects().stream().filter(objectConfig -> objectType.equals(objectConfig.type())).forEach(configs::add);
            }
        }
        return configs;
    }

    public List<Messages> messages(String uidWell, String uidWellbore, RigRegistry rigRegistry) {
        // The flat pass relies on getMessages(wellbore), which is empty in the base class, so only
        // an override adds messages here. The null check skips null elements such an override may
        // return.
        List<Wellbore> wellbores = wellbores(uidWell, uidWellbore, rigRegistry);
        List<Messages> messages = new ArrayList<>();

        for (Wellbore wellbore : wellbores) {
            for (Messages msgs : getMessages(wellbore)) {
                if(msgs != null)
                    messages.add(msgs);
            }
        }

        wellbores = wellbores(uidWell, uidWellbore, rigRegistry, true);
        for(Wellbore wellbore : wellbores){
            filter(wellbore.well(), wellbore.uid(), ObjectType.MESSAGE).forEach(objectConfig -> {
                for (Messages msgs : getMessages(wellbore, objectConfig)) {
                    messages.add(msgs);
                }
            });
        }
        return messages;
    }

    public User user(String username) {
        // Returns null for an unknown name. users is empty unless configured, so with no users
        // every lookup returns null.
        return users.get(username);
    }

    public String userPassword(String username) {
        User user = user(username);
        // A null result here means the name is not in users; a listed user gets at least an empty
        // string.
        if (user == null)
            return null;
        return user.password();
    }

    public boolean anonymous() {
        // Only an explicit true skips basic authentication in publishEndpoint.
        return Boolean.TRUE.equals(anonymous);
    }

    @NotNull
    public TimestampMode timestamp_mode() {
        // A null field makes fromString throw NullPointerException, and an unknown word makes it
        // throw IllegalArgumentException. Both are caught, so an unset or misspelt mode falls back
        // to SOURCE.
        try {
            return TimestampMode.fromString(timestamp_mode);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return TimestampMode.SOURCE;
        }
    }

    @NotNull
    public Mode mode() {
        // Same fallback rule, to STORE. That in turn makes endpoint() supply its default address.
        try {
            return Mode.fromString(mode);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Mode.STORE;
        }
    }

    public String sender_username() {
        return sender_username;
    }

    public String sender_password() {
        return sender_password;
    }

    public long sender_interval() {
        return Default.positive_or_default(sender_interval, DEFAULT_SENDER_INTERVAL);
    }

    public long sender_delay() {
        return Default.positive_or_default(sender_delay, DEFAULT_SENDER_DELAY);
    }

    public long sender_window() {
        // The window is never shorter than the interval: with the window resolved to 30_000 and
        // the interval to 60_000, this returns 60_000.
        return Math.max(Default.positive_or_default(sender_window, DEFAULT_SENDER_WINDOW), sender_interval());
    }

    public int sender_connect_timeout() {
        return Default.positive_or_default(sender_connect_timeout, DEFAULT_SENDER_CONNECT_TIMEOUT);
    }

    public int sender_request_timeout() {
        return Default.positive_or_default(sender_request_timeout, DEFAULT_SENDER_REQUEST_TIMEOUT);
    }

    public String summarize() {
        // The summary is the resolved endpoint, so it is null for a sender without an explicit
        // endpoint.
        return endpoint();
    }

    public Set<ExtensionRole> roles() {
        return Collections.singleton(ExtensionRole.OUTPUT);
    }

    public ValidationBuilder validate(ValidationBuilder builder) {
        // Only the endpoint is checked, and only after defaults are applied. Store mode therefore
        // always has a value here, while sender mode needs an explicit one.
        return builder
                .requiredValue(endpoint(), "endpoint")
        ;
    }

    public TALVITROQuerier createTalvitroQuerier(PrefixedLive live, ExtensionQualifier qualifier, StandardCurves standardCurves, RigRegistry rigRegistry) throws Exception {
        // Built once per create and shared by the store port or by all sender queriers. The curve
        // filter comes from the filterCurves hook, and the reporter may be null.
        return new TALVITROQuerier(
                live.engine(),
                live.time().clock(),
                filterCurves(standardCurves),
                this,
                spanLimitPeriod(live),
                querierReporter(live, qualifier),
                rigRegistry
        );
    }

    @SuppressWarnings("resource")
    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier, StandardCurves standardCurves, RigRegistry rigRegistry) throws Exception {
        // The querier is built before the mode switch, so a bad span limit fails creation in
        // either mode.
        TALVITROQuerier querier = createTalvitroQuerier(live, qualifier, standardCurves, rigRegistry);
        switch (mode()) {
            case STORE:
                createStore(live, qualifier, querier);
                break;
            case SENDER:
                createSender(live, qualifier, querier, rigRegistry);
                break;
        }
        // The handle wraps live itself. Endpoints and senders are registered through
        // describeAction rather than returned.
        return new ElementHandle.Default(live);
    }

    private void createStore(PrefixedLive live, ExtensionQualifier qualifier, TALVITROQuerier querier) throws Exception {
        String address = endpoint();
        // The authentication realm is the qualifier's full qualifier. The AutoCloseable handed to
        // describeAction stops the endpoint.
        live.describeAction("Listening on SOAP endpoint " + address, publishEndpoint(address, qualifier.fullQualifier(), querier));
    }

    private AutoCloseable publishEndpoint(String address, String realm, TALVITROQuerier querier) {
        // Endpoint creation and publishing both run inside the ContextClassLoaderAutoCloseable
        // scope, built with the class loader of StoreSoapPortService. The returned stop callback
        // runs later, outside that scope.
        try (ContextClassLoaderAutoCloseable ccl = new ContextClassLoaderAutoCloseable(StoreSoapPortService.class.getClassLoader())) {
            Endpoint endpoint = Endpoint.create(new StoreSoapPortService(new TALVITROStoreSoapPort(querier)));
            // Unless anonymous, basic authentication is attached before publishing, and it looks
            // passwords up through userPassword.
            if (!anonymous()) {
                new BasicAuthenticationHandler(realm, this::userPassword).addToHandlerChainOf(endpoint);
            }
            endpoint.publish(address);
            return endpoint::stop;
        }
    }

    private void createSender(PrefixedLive live, ExtensionQualifier qualifier, TALVITROQuerier querier, RigRegistry rigRegistry) throws Exception {
        TALVITROSenderReporter reporter = senderReporter(live, qualifier);

        // Wells with an empty event_type are skipped. Names and wellbores lists play no part in
        // this selection.
        List<TALVITROExtensionConfig.WellConfig> wells =
                wells().stream().filter(WellConfig::isValid)
                        .collect(Collectors.toList());

        // The scheduled executor is requested with the number of valid wells and is shared by
        // every sender querier.
        ScheduledExecutorService executor = live.system().requestScheduledExecutor(wells.size(), qualifier.fullQualifier());
        // Each valid well gets its own TALVITROSoapClient and its own described action. The
        // querier, executor, reporter and registry are shared across all wells.
        for (WellConfig well : wells)
            live.describeAction("Sending logs for " + well.event_type(),
                    new TALVITROSenderQuerier(querier, this, well, executor, new TALVITROSoapClient(this), reporter, rigRegistry)
            );
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier) {
        // Always reports OK without contacting anything.
        return ElementState.OK;
    }

    @Nullable
    RigRegistry.Config getConfig(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        // Entries with an empty event_type skip the registry lookup; otherwise the event type is
        // the registry key.
        return wellConfig.isValid() ? rigRegistry.get(wellConfig.event_type()) : null;
    }

    @Nullable
    RigRegistry.Config getConfig(ObjectConfig objectConfig, RigRegistry rigRegistry) {
        return objectConfig.isValid() ? rigRegistry.get(objectConfig.eventType()) : null;
    }

    @Nullable
    RigRegistry.Config getConfig(WellboreConfig wellboreConfig, RigRegistry rigRegistry) {
        // Returns the config of the first valid object config whose event type is registered.
        // Returns null when the wellbore config is invalid or none of its object configs resolve.
        if(wellboreConfig.isValid()){
            for(ObjectConfig objectConfig : wellboreConfig.objects()){
                if(objectConfig.isValid()){
                    RigRegistry.Config config = getConfig(objectConfig, rigRegistry);
                    if(config != null){
                        return config;
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    Well getWell(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        WellWellboreConfig wellWellboreConfig;

        // A named well needs no registry: it gets a config holding just its name and no wellbore
        // name. A nameless well takes both names from the rig config of its event type.
        if(wellConfig.name().isEmpty()){
            RigRegistry.Config config = getConfig(wellConfig, rigRegistry);
            // a nameless well without a rig config cannot be resolved
            if (config == null)
                return null;
            wellWellboreConfig = new WellWellboreConfig(config);
        } else {
            wellWellboreConfig = new WellWellboreConfig(wellConfig.name());
        }

        Well well = getWell(wellConfig, wellWellboreConfig);
        // A nameless well whose rig config has an empty well name resolves to an empty name and is
        // dropped here.
        return well.isValid() ? well : null;
    }

    @Nullable
    Wellbore getWellbore(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        // Null at any step of this chain propagates as null rather than as an empty result.
        Well well = getWell(wellConfig, rigRegistry);
        return well != null ? getWellbore(well) : null;
    }

    @Nullable
    Iterable<Log> getLogs(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        Wellbore wellbore = getWellbore(wellConfig, rigRegistry);
        return wellbore != null ? getLogs(wellbore) : null;
    }

    @Nullable
    Iterable<Messages> getMessages(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        Wellbore wellbore = getWellbore(wellConfig, rigRegistry);
        return wellbore != null ? getMessages(wellbore) : null;
    }

    @Nullable
    Iterable<Trajectory> getTrajectorys(TALVITROExtensionConfig.WellConfig wellConfig, RigRegistry rigRegistry) {
        Wellbore wellbore = getWellbore(wellConfig, rigRegistry);
        return wellbore != null ? getTrajectorys(wellbore) : null;
    }

    @NotNull
    protected Well getWell(@NotNull WellConfig wellConfig, @NotNull RigRegistry.Config config) {
        return new Well(wellConfig, new WellWellboreConfig(config));
    }

    @NotNull
    protected Well getWell(@NotNull WellConfig wellConfig, @NotNull WellWellboreConfig config) {
        return new Well(wellConfig, config);
    }

    @NotNull
    protected Wellbore getWellbore(@NotNull Well well){
        return new Wellbore(well);
    }

    @NotNull
    protected Wellbore getWellbore(@NotNull Well well, @NotNull String name){
        return new Wellbore(well, name);
    }

    @NotNull
    protected Iterable<Log> getLogs(@NotNull Wellbore wellbore) {
        // The base class gives one log per flat wellbore.
        return Collections.singleton(new Log(wellbore));
    }

    @NotNull
    protected Iterable<Log> getLogs(@NotNull Wellbore wellbore, @NotNull ObjectConfig objectConfig) {
        return Collections.singleton(new Log(wellbore, objectConfig));
    }

    @NotNull
    protected Iterable<Trajectory> getTrajectorys(@NotNull Wellbore wellbore) {
        // Flat wellbores have no trajectories unless a subclass overrides this.
        return Collections.emptySet();
    }

    @NotNull
    protected Iterable<Trajectory> getTrajectorys(@NotNull Wellbore wellbore, @NotNull ObjectConfig objectConfig) {
        return Collections.singleton(new Trajectory(wellbore, objectConfig));
    }

    @NotNull
    protected Iterable<Messages> getMessages(@NotNull Wellbore wellbore) {
        // Flat wellbores have no messages unless a subclass overrides this.
        return Collections.emptySet();
    }

    @NotNull
    protected Iterable<Messages> getMessages(@NotNull Wellbore wellbore, @NotNull ObjectConfig objectConfig) {
        return Collections.singleton(new Messages(wellbore, objectConfig));
    }

    @NotNull
    protected LogQueryConfig getLogConfig(@NotNull Log log, @NotNull FilteredCurves standardCurves) {
        // Each query config factory hands this extension config to the new query config, together
        // with the target object and, where needed, the filtered curves.
        return new LogQueryConfig(standardCurves, this, log);
    }

    @NotNull
    protected LogObjectQueryConfig getLogConfig(@NotNull Log log, @NotNull FilteredCurves standardCurves, @NotNull ObjectConfig objectConfig) {
        return new LogObjectQueryConfig(standardCurves, this, objectConfig, log);
    }

    @NotNull
    protected MessagesQueryConfig getMessagesConfig(@NotNull Messages messages) {
        return new MessagesQueryConfig(this, messages);
    }

    @NotNull
    protected MessagesObjectQueryConfig  getMessagesConfig(@NotNull Messages messages, @Nullable ObjectConfig objectConfig) {
        return new MessagesObjectQueryConfig(this, objectConfig, messages);
    }

    @NotNull
    protected TrajectoryConfig getTrajectoryConfig(@NotNull Trajectory trajectory, @NotNull ObjectConfig objectConfig){
        return new TrajectoryConfig(this, objectConfig, trajectory);
    }

    /**
     * Names resolved for a well, taken either from a rig registry config or from a configured well
     * name alone. The accessors turn null into empty, so the fallback chains in Well.name and
     * Wellbore.name can test isEmpty.
     */
    private static class WellWellboreConfig {
        private final String well_name;
        private final String wellbore_name;

        public WellWellboreConfig(RigRegistry.Config config) {
            this.well_name = config.well_name();
            this.wellbore_name = config.wellbore_name();
        }

        public WellWellboreConfig(String well_name) {
            this.well_name = well_name;
            this.wellbore_name = null;
        }

        public String well_name(){
            return Strings.nullToEmpty(well_name);
        }

        public String wellbore_name(){
            return Strings.nullToEmpty(wellbore_name);
        }
    }
}
