/*
 * Builds and updates per-source summaries from raw event maps. The map constructor reads the
 * top-level timestamp and index timestamp from the event and all other event fields from its
 * metadata map. fillSourceWithInternalEvent later adds configuration values from a separate source
 * map, and callers set traffic counters and assets through setters. mergeNewEvent decides whether
 * to replace a summary using only the top-level timestamp, and the replacement is built from the
 * event alone. Holders of a summary therefore re-apply anything that does not come from the event.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.elsaza.liverig.plugin.assets.AssetKey;
import com.google.common.collect.ImmutableSet;
import net.elsaza.pipes.util.Escapes;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the latest summary of a collector source and merges incoming events into it.
 *
 * `mergeNewEvent()` returns the same instance when the event does not replace the summary.
 *
 * * `timestamp` is the timestamp provided within the event.
 * * `sourceTimestamp` is the event's index timestamp.
 * * `lastRealtimeTimestamp` is the timestamp of the last event with `realtime=true` in its metadata.
 */
class CollectorSourceSummary {
    /**
     * Comes from metadata source_name. It is an empty string when the event has no metadata map,
     * and the given name in the name-only constructor.
     */
    @NotNull
    private String name;

    // Event fields
    @Nullable
    private Long sourceTimestamp;
    @Nullable
    private Long captureTimestamp;
    @Nullable
    private Long captureStartTimestamp;
    /**
     * Read from metadata, but excluded from equals and hashCode.
     */
    @Nullable
    private Double timezoneOffset;
    @Nullable
    private Long localTimestamp;
    @Nullable
    private Long remoteTimestamp;
    /**
     * Filled only when the event also carries an index timestamp. See the event constructor.
     */
    @Nullable
    private Double adjustment;
    @Nullable
    private Long timestamp;
    /**
     * The event constructor sets this to ONLINE only for realtime events. Otherwise it stays null
     * unless setStatus is called.
     */
    @Nullable
    private String status;

    // Internal fields
    @Nullable
    private String mode;
    @Nullable
    private String version;
    @Nullable
    private String serviceCompany;
    @Nullable
    private String protocol;
    @Nullable
    private String rigName;
    /**
     * Derived from rigName as an escaped "raw_" + rig name identifier. Both the event constructor
     * and fillSourceWithInternalEvent recompute it, but setRigName does not, so the two can drift
     * if only the setter is used.
     */
    @Nullable
    private String rawEventType;
    /**
     * The event and name constructors start this as an empty immutable set. The copy constructor
     * shares the original's set.
     */
    @Nullable
    private Set<AssetKey> assetsLinkedToSource;

    @Nullable
    private String userName;
    @Nullable
    private String password;
    @Nullable
    private String endpoint;

    /**
     * After fillSourceWithInternalEvent this is a one-element list wrapping the cast sequence, and
     * that element may itself be null.
     */
    @Nullable
    private List requestsConfig;
    @Nullable
    private List requestsRunningConfig;

    /**
     * Set only through its setter and cleared by cleanCollectorSourceSummary. A summary built by
     * mergeNewEvent starts with it null.
     */
    @Nullable
    private Long averageChannelsTransmitting;

    /**
     * The traffic counters are set only through setters and take no part in equals or hashCode.
     */
    @Nullable
    private Double realtimeEvents;
    @Nullable
    private Double realtimeBytes;
    @Nullable
    private Double resentEvents;
    @Nullable
    private Double resentBytes;
    @Nullable
    private Boolean enabled;
    /**
     * Set to the event timestamp for realtime events. A newer non-realtime event produces a
     * summary where this is null, because mergeNewEvent rebuilds from the event.
     */
    @Nullable
    private Long lastRealtimeTimestamp;

    /**
     * Shallow copy: lists, the asset set and boxed values are assigned by reference, so a list
     * mutated through one summary is seen by the other.
     */
    CollectorSourceSummary(@NotNull CollectorSourceSummary collectorSourceSummary) {
        this.name = collectorSourceSummary.name;
        this.sourceTimestamp = collectorSourceSummary.sourceTimestamp;
        this.captureTimestamp = collectorSourceSummary.captureTimestamp;
        this.captureStartTimestamp = collectorSourceSummary.captureStartTimestamp;
        this.timezoneOffset = collectorSourceSummary.timezoneOffset;
        this.localTimestamp = collectorSourceSummary.localTimestamp;
        this.remoteTimestamp = collectorSourceSummary.remoteTimestamp;
        this.adjustment = collectorSourceSummary.adjustment;
        this.timestamp = collectorSourceSummary.timestamp;
        this.status = collectorSourceSummary.status;
        this.mode = collectorSourceSummary.mode;
        this.version = collectorSourceSummary.version;
        this.serviceCompany = collectorSourceSummary.serviceCompany;
        this.protocol = collectorSourceSummary.protocol;
        this.rigName = collectorSourceSummary.rigName;
        this.assetsLinkedToSource = collectorSourceSummary.assetsLinkedToSource;
        this.userName = collectorSourceSummary.userName;
        this.password = collectorSourceSummary.password;
        this.endpoint = collectorSourceSummary.endpoint;
        this.requestsConfig = collectorSourceSummary.requestsConfig;
        this.requestsRunningConfig = collectorSourceSummary.requestsRunningConfig;
        this.enabled = collectorSourceSummary.enabled;
        this.averageChannelsTransmitting = collectorSourceSummary.averageChannelsTransmitting;
        this.realtimeEvents = collectorSourceSummary.realtimeEvents;
        this.realtimeBytes = collectorSourceSummary.realtimeBytes;
        this.resentBytes = collectorSourceSummary.resentBytes;
        this.resentEvents = collectorSourceSummary.resentEvents;
        this.rawEventType = collectorSourceSummary.rawEventType;
        this.lastRealtimeTimestamp = collectorSourceSummary.lastRealtimeTimestamp;
    }

    /**
     * With no metadata map, name becomes an empty string and every metadata-derived field stays
     * null. The timestamp and index timestamp are still read from the event itself.
     */
    CollectorSourceSummary(@NotNull Map<String, Object> event) {
        Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);

        // Read before the realtime check, because that check copies this value into
        // lastRealtimeTimestamp.
        this.timestamp = CollectorSummaryUtil.getValueAsLong(event.get("timestamp"));

        if (metadata != null) {
            // Any realtime value other than true, including absent, leaves status and
            // lastRealtimeTimestamp null.
            Boolean realtime = Type.BOOLEAN.cast(metadata.get("realtime"));
            if (Boolean.TRUE.equals(realtime)) {
                this.status = "ONLINE";
                this.lastRealtimeTimestamp = this.timestamp;
            }
        }

        this.assetsLinkedToSource = ImmutableSet.of();
        this.name = metadata != null ? Type.STRING.cast(metadata.get("source_name")) : "";

        this.rigName = metadata != null ? Type.STRING.cast(metadata.get("rig_name")) : null;
        // For rig_name "A1" this stores Escapes.safeIdentifier("raw_A1"). A missing rig name
        // leaves both fields null.
        this.rawEventType = this.rigName != null ? Escapes.safeIdentifier("raw_" + rigName) : null;

        this.sourceTimestamp = CollectorSummaryUtil.getValueAsLong(event.get("liverig__index__timestamp"));
        this.captureTimestamp = metadata != null ? CollectorSummaryUtil.getValueAsLong(metadata.get("capture_timestamp")) : null;
        this.captureStartTimestamp = metadata != null ? CollectorSummaryUtil.getValueAsLong(metadata.get("capture_start_timestamp")) : null;

        this.timezoneOffset = metadata != null ? Type.NUMBER.cast(metadata.get("timezone_offset")) : null;

        this.localTimestamp = metadata != null ? CollectorSummaryUtil.getValueAsLong(metadata.get("localTimestamp")) : null;
        this.remoteTimestamp = metadata != null ? CollectorSummaryUtil.getValueAsLong(metadata.get("remoteTimestamp")) : null;

        // Without an index timestamp, adjustment stays null even if metadata holds
        // timestamp_adjustment.
        if (this.sourceTimestamp != null) {
            this.adjustment = metadata != null ? Type.NUMBER.cast(metadata.get("timestamp_adjustment")) : null;
        }
    }

    /**
     * Placeholder for a known source: only the name and an empty asset set are set, and every
     * other field is null.
     */
    CollectorSourceSummary(@NotNull String sourceName) {
        this.assetsLinkedToSource = ImmutableSet.of();
        this.name = sourceName;
    }

    public void setAverageChannelsTransmitting(@Nullable Long averageChannelsTransmitting) {
        this.averageChannelsTransmitting = averageChannelsTransmitting;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@Nullable Long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    public String getStatus() {
        return status;
    }

    public void setStatus(@Nullable String status) {
        this.status = status;
    }

    @Nullable
    public String getMode() {
        return mode;
    }

    public void setMode(@Nullable String mode) {
        this.mode = mode;
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    public void setVersion(@Nullable String version) {
        this.version = version;
    }

    @Nullable
    public String getProtocol() {
        return protocol;
    }

    @Nullable
    public String getRigName() {
        return rigName;
    }

    public void setRigName(@Nullable String rigName) {
        this.rigName = rigName;
    }

    @Nullable
    public String getRawEventType() {
        return rawEventType;
    }

    public void setRawEventType(@Nullable String rawEventType) {
        this.rawEventType = rawEventType;
    }

    @NotNull
    public Set<AssetKey> getAssetsLinkedToSource() {
        // Never returns null, falling back to an empty set if the field was never set.
        return assetsLinkedToSource != null ? assetsLinkedToSource : Collections.emptySet();
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    public void setServiceCompany(@Nullable String serviceCompany) {
        this.serviceCompany = serviceCompany;
    }

    public void setProtocol(@Nullable String protocol) {
        this.protocol = protocol;
    }

    /**
     * Accepts only an ImmutableSet, so the stored set cannot be modified through this reference.
     */
    public void setAssetsLinkedToSource(@NotNull ImmutableSet<AssetKey> assetsLinkedToSource) {
        this.assetsLinkedToSource = assetsLinkedToSource;
    }

    @Nullable
    public List getRequestsConfig() {
        return requestsConfig;
    }

    public void setRequestsConfig(@Nullable List requestsConfig) {
        this.requestsConfig = requestsConfig;
    }

    @Nullable
    public List getRequestsRunningConfig() {
        return requestsRunningConfig;
    }

    public void setRequestsRunningConfig(@Nullable List requestsRunningConfig) {
        this.requestsRunningConfig = requestsRunningConfig;
    }

    @Nullable
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(@Nullable Boolean enabled) {
        this.enabled = enabled;
    }

    @Nullable
    public Long getAverageChannelsTransmitting() {
        return averageChannelsTransmitting;
    }

    @Nullable
    public Long getSourceTimestamp() {
        return sourceTimestamp;
    }

    public void setSourceTimestamp(@Nullable Long sourceTimestamp) {
        this.sourceTimestamp = sourceTimestamp;
    }

    @Nullable
    public Double getAdjustment() {
        return adjustment;
    }

    public void setAdjustment(@Nullable Double adjustment) {
        this.adjustment = adjustment;
    }

    public void setRealtimeEvents(@Nullable Double realtimeEvents) {
        this.realtimeEvents = realtimeEvents;
    }

    public void setRealtimeBytes(@Nullable Double realtimeBytes) {
        this.realtimeBytes = realtimeBytes;
    }

    @Nullable
    public Double getRealtimeEvents() {
        return realtimeEvents;
    }

    @Nullable
    public Double getRealtimeBytes() {
        return realtimeBytes;
    }

    @Nullable
    public Double getResentEvents() {
        return resentEvents;
    }

    public void setResentEvents(@Nullable Double resentEvents) {
        this.resentEvents = resentEvents;
    }

    @Nullable
    public Double getResentBytes() {
        return resentBytes;
    }

    public void setResentBytes(@Nullable Double resentBytes) {
        this.resentBytes = resentBytes;
    }

    @Nullable
    public Long getLastRealtimeTimestamp() {
        return lastRealtimeTimestamp;
    }

    public void setLastRealtimeTimestamp(@Nullable Long timestamp) {
        this.lastRealtimeTimestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CollectorSourceSummary that = (CollectorSourceSummary) o;
        // Compares identity, event timestamps and configuration. Counters, credentials, endpoint,
        // request lists, rawEventType, timezoneOffset and lastRealtimeTimestamp are ignored, so
        // summaries that differ only in traffic figures are equal.
        return name.equals(that.name) &&
                Objects.equals(this.sourceTimestamp, that.sourceTimestamp) &&
                Objects.equals(this.captureTimestamp, that.captureTimestamp) &&
                Objects.equals(this.captureStartTimestamp, that.captureStartTimestamp) &&
                Objects.equals(this.localTimestamp, that.localTimestamp) &&
                Objects.equals(this.remoteTimestamp, that.remoteTimestamp) &&
                Objects.equals(this.adjustment, that.adjustment) &&
                Objects.equals(this.timestamp, that.timestamp) &&
                Objects.equals(this.status, that.status) &&
                Objects.equals(this.mode, that.mode) &&
                Objects.equals(this.version, that.version) &&
                Objects.equals(this.serviceCompany, that.serviceCompany) &&
                Objects.equals(this.protocol, that.protocol) &&
                Objects.equals(this.rigName, that.rigName) &&
                Objects.equals(this.assetsLinkedToSource, that.assetsLinkedToSource) &&
                Objects.equals(this.enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal summaries' hashes
        // equal.
        return Objects.hash(name, sourceTimestamp, captureTimestamp, captureStartTimestamp,
                localTimestamp, remoteTimestamp, adjustment, timestamp, status, mode, version,
                serviceCompany, protocol, rigName, assetsLinkedToSource, enabled);
    }

    /**
     * Fills the source's internal fields from the given source map.
     */
    void fillSourceWithInternalEvent(@NotNull Map<String, Object> sourceMap) {
        // Each field is overwritten from the map on every call. The map keys differ from the field
        // names: protocol_version feeds version and protocol_name feeds protocol.
        this.mode = Type.STRING.cast(sourceMap.get("mode"));
        this.version = Type.STRING.cast(sourceMap.get("protocol_version"));
        this.serviceCompany = Type.STRING.cast(sourceMap.get("service_company"));
        this.protocol = Type.STRING.cast(sourceMap.get("protocol_name"));
        this.rigName = Type.STRING.cast(sourceMap.get("rig_name"));
        // Recomputed because rigName was just replaced, keeping rawEventType consistent with the
        // event constructor's derivation.
        this.rawEventType = this.rigName != null ? Escapes.safeIdentifier("raw_" + rigName) : null;
        this.userName = Type.STRING.cast(sourceMap.get("userName"));
        this.endpoint = Type.STRING.cast(sourceMap.get("endpoint"));
        this.enabled = Type.BOOLEAN.cast(sourceMap.get("enabled"));
        // Collections.singletonList accepts a null element, so a missing sequence yields a
        // one-element list holding null rather than a null field.
        this.requestsRunningConfig = Collections.singletonList(Type.SEQ.cast(sourceMap.get("requestsRunningConfig")));
        this.requestsConfig = Collections.singletonList(Type.SEQ.cast(sourceMap.get("requestsConfig")));
    }

    /**
     * Returns a new summary built from the event when its timestamp is newer than this summary's;
     * otherwise returns this instance.
     */
    @NotNull
    public CollectorSourceSummary mergeNewEvent(@Nullable Map<String, Object> event) {
        // A null event leaves the summary unchanged and returns the same instance.
        if (event == null) return this;

        Long eventTimestamp = CollectorSummaryUtil.getValueAsLong(event.get("timestamp"));
        Long currentTimestamp = this.getTimestamp();

        // Replacement happens only on a strictly newer timestamp. With current 1000, an event at
        // 1001 produces a new summary, while an event at 1000 or one without a timestamp returns
        // this. When the current timestamp is null, any timestamped event wins.
        if (eventTimestamp != null && (currentTimestamp == null || eventTimestamp > currentTimestamp)) {
            // The new summary is built from the event alone, so internal fields, assets, counters
            // and lastRealtimeTimestamp from this summary are not carried over.
            return new CollectorSourceSummary(event);
        }

        // Callers can compare the result with this by identity to tell whether the event was
        // applied.
        return this;
    }

    public void cleanCollectorSourceSummary() {
        // Only the average channel count is cleared. The realtime and resent counters keep their
        // values.
        this.setAverageChannelsTransmitting(null);
    }
}
