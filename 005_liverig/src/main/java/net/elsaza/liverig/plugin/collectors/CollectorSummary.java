package net.elsaza.liverig.plugin.collectors;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.elsaza.liverig.plugin.assets.AssetKey;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Live state of one collector as built from its events: the constructors create it from a
 * heartbeat or an offline event, the update methods fold in later event maps, and
 * updateNewCollectorByOld carries over values that a fresh summary lacks from the one it replaces.
 */
class CollectorSummary {
  /**
   * Per-source summaries; when present, the online constructor derives this collector's status
   * from their statuses, and the update methods change those objects in place.
   */
  @Nullable private Set<CollectorSourceSummary> sources;
  @NotNull private String name;
  @Nullable private Long lastContact;
  @Nullable private String status;
  @Nullable private String version;
  @Nullable private Long captureTimestamp;
  @Nullable private Double totalMemory;
  @Nullable private Double freeMemory;
  @Nullable private Double maxMemory;
  @Nullable private Double storageUsedBytes;
  @Nullable private Double diskTotal;
  @Nullable private Double diskAvailable;
  @Nullable private Double sentBytesControlBySecond;
  @Nullable private Double realTimeUploadBySecond;
  @Nullable private Double backlogUploadBySecond;
  @Nullable private Double compressionRate;
  @Nullable private Double latency;
  @Nullable private String remoteAddress;
  /**
   * Remote address mapped to the timestamp of its last error event; it is filled only while the
   * name is "unknown" and is trimmed to at most ten entries in insertion order.
   */
  @Nullable private Map<String, Long> remoteAdressListForUnknown;
  @Nullable private String ntpState;
  /**
   * Latest error event per event name, each stored as the whole raw event map; an event with no
   * name is stored under "".
   */
  @Nullable private Map<String, Map<?, ?>> serverEventErrors;
  @Nullable private Boolean secure;
  @Nullable private String qualifier;

  /**
   * Field-by-field reference copy of all fields: the sources set and both maps are shared with the
   * given summary, so in-place changes to a source summary show through both objects.
   */
  CollectorSummary(@NotNull CollectorSummary collectorSummary) {
    this.sources = collectorSummary.sources;
    this.name = collectorSummary.name;
    this.lastContact = collectorSummary.lastContact;
    this.status = collectorSummary.status;
    this.version = collectorSummary.version;
    this.captureTimestamp = collectorSummary.captureTimestamp;
    this.totalMemory = collectorSummary.totalMemory;
    this.freeMemory = collectorSummary.freeMemory;
    this.maxMemory = collectorSummary.maxMemory;
    this.storageUsedBytes = collectorSummary.storageUsedBytes;
    this.diskTotal = collectorSummary.diskTotal;
    this.diskAvailable = collectorSummary.diskAvailable;
    this.sentBytesControlBySecond = collectorSummary.sentBytesControlBySecond;
    this.realTimeUploadBySecond = collectorSummary.realTimeUploadBySecond;
    this.backlogUploadBySecond = collectorSummary.backlogUploadBySecond;
    this.latency = collectorSummary.latency;
    this.remoteAddress = collectorSummary.remoteAddress;
    this.ntpState = collectorSummary.ntpState;
    this.serverEventErrors = collectorSummary.serverEventErrors;
    this.secure = collectorSummary.secure;
    this.qualifier = collectorSummary.qualifier;
    this.remoteAdressListForUnknown = collectorSummary.remoteAdressListForUnknown;
    this.compressionRate = collectorSummary.compressionRate;
  }

  /**
   * Builds an OFFLINE summary that carries only the given name, the event timestamp and the
   * qualifier; the two maps start empty rather than null.
   */
  CollectorSummary(@NotNull Map<String, Object> event, @NotNull String instance) {
    this.name = instance;
    this.serverEventErrors = ImmutableMap.of();
    this.remoteAdressListForUnknown = ImmutableMap.of();
    this.lastContact = CollectorSummaryUtil.getValueAsLong(event.get("timestamp"));
    String src = Type.STRING.cast(event.get("__src"));
    if (src != null) this.qualifier = getQualifierFromFullQualifier(src);
    this.status = "OFFLINE";
  }

  /**
   * Builds an ONLINE summary from a heartbeat event, merges it with the previous summary, then
   * lowers the status according to the sources.
   */
  CollectorSummary(
      @NotNull Map<String, Object> event,
      @Nullable ImmutableSet<CollectorSourceSummary> sources,
      @Nullable CollectorSummary oldCollectorSummary) {
    this.sources = sources;
    this.serverEventErrors = ImmutableMap.of();
    this.remoteAdressListForUnknown = ImmutableMap.of();
    // Name, version and capture timestamp come only from this metadata map; without it they are
    // not assigned here.
    Map<?, ?> metadata = CollectorSummaryUtil.extractMetadataMap(event);
    this.status = "ONLINE";
    this.lastContact = CollectorSummaryUtil.getValueAsLong(event.get("timestamp"));
    this.totalMemory = Type.NUMBER.cast(event.get("totalMemory"));
    this.freeMemory = Type.NUMBER.cast(event.get("freeMemory"));
    this.maxMemory = Type.NUMBER.cast(event.get("maxMemory"));
    this.storageUsedBytes = Type.NUMBER.cast(event.get("storageUsedBytes"));
    this.secure = Type.BOOLEAN.cast(event.get("secure"));
    String src = Type.STRING.cast(event.get("__src"));
    if (src != null) this.qualifier = getQualifierFromFullQualifier(src);
    if (metadata != null) {
      this.name = Type.STRING.cast(metadata.get("instance"));
      this.version = Type.STRING.cast(metadata.get("program_version"));
      this.captureTimestamp = CollectorSummaryUtil.getValueAsLong(metadata.get("capture_timestamp"));
    }
    Map<?, ?> ntp = CollectorSummaryUtil.extractNtp(event);
    // Unlike the other fields, this uses a plain cast, so a non-String "state" value would throw
    // ClassCastException.
    if (ntp.get("state") != null) this.ntpState = (String) ntp.get("state");

    Map<?, ?> diskData = CollectorSummaryUtil.extractDisk(event);
    if (diskData.get("total") != null) this.diskTotal = Type.NUMBER.cast(diskData.get("total"));
    if (diskData.get("avail") != null)
      this.diskAvailable = Type.NUMBER.cast(diskData.get("avail"));
    // Merging runs before the status reduction, so the source statuses it fills in from the old
    // summary take part in the reduction below.
    if (oldCollectorSummary != null) updateNewCollectorByOld(oldCollectorSummary);
    // The check uses the constructor parameter, so sources inherited from the old summary do not
    // feed the reduction, and with null sources the status stays ONLINE.
    if ("ONLINE".equals(this.status) && sources != null) {
      // Folds the source statuses with ONLINE taking precedence over BACKLOG and everything else
      // counting as offline; for example, [BACKLOG, OFFLINE] gives BACKLOG via
      // (ALL_SOURCES_OFFLINE, BACKLOG) then (BACKLOG, OFFLINE), and an empty set gives
      // ALL_SOURCES_OFFLINE.
      this.status =
          sources
              .stream()
              .map(CollectorSourceSummary::getStatus)
              .reduce(
                  "ALL_SOURCES_OFFLINE",
                  (s, s2) -> {
                    if ("ONLINE".equals(s) || "ONLINE".equals(s2)) {
                      return "ONLINE";
                    }
                    if ("BACKLOG".equals(s) || "BACKLOG".equals(s2)) {
                      return "BACKLOG";
                    }
                    return "ALL_SOURCES_OFFLINE";
                  });
    }
  }

  public void setSentBytesControlBySecond(@Nullable Double sentBytesControlBySecond) {
    this.sentBytesControlBySecond = sentBytesControlBySecond;
  }

  public void setRealTimeUploadBySecond(@Nullable Double realTimeUploadBySecond) {
    this.realTimeUploadBySecond = realTimeUploadBySecond;
  }

  public void setBacklogUploadBySecond(@Nullable Double backlogUploadBySecond) {
    this.backlogUploadBySecond = backlogUploadBySecond;
  }

  public void setLatency(@Nullable Double latency) {
    this.latency = latency;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @Nullable
  public String getStatus() {
    return status;
  }

  @Nullable
  public String getVersion() {
    return version;
  }

  @Nullable
  public Double getSentBytesControlBySecond() {
    return sentBytesControlBySecond;
  }

  @Nullable
  public Double getRealTimeUploadBySecond() {
    return realTimeUploadBySecond;
  }

  @Nullable
  public Double getBacklogUploadBySecond() {
    return backlogUploadBySecond;
  }

  @Nullable
  public Double getLatency() {
    return latency;
  }

  @Nullable
  public String getRemoteAddress() {
    return remoteAddress;
  }

  public void setName(@NotNull String name) {
    this.name = name;
  }

  @Nullable
  public Set<CollectorSourceSummary> getSources() {
    return sources;
  }

  public void setStatus(@Nullable String status) {
    this.status = status;
  }

  public void setSources(@Nullable ImmutableSet<CollectorSourceSummary> sources) {
    this.sources = sources;
  }

  public void setVersion(@Nullable String version) {
    this.version = version;
  }

  /**
   * Compares every field except ntpState and secure, so two summaries that differ only in those
   * two fields are equal; hashCode uses the same field list.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CollectorSummary that = (CollectorSummary) o;
    return Objects.equals(sources, that.sources)
        && Objects.equals(name, that.name)
        && Objects.equals(lastContact, that.lastContact)
        && Objects.equals(status, that.status)
        && Objects.equals(version, that.version)
        && Objects.equals(captureTimestamp, that.captureTimestamp)
        && Objects.equals(totalMemory, that.totalMemory)
        && Objects.equals(freeMemory, that.freeMemory)
        && Objects.equals(maxMemory, that.maxMemory)
        && Objects.equals(storageUsedBytes, that.storageUsedBytes)
        && Objects.equals(diskTotal, that.diskTotal)
        && Objects.equals(diskAvailable, that.diskAvailable)
        && Objects.equals(sentBytesControlBySecond, that.sentBytesControlBySecond)
        && Objects.equals(realTimeUploadBySecond, that.realTimeUploadBySecond)
        && Objects.equals(backlogUploadBySecond, that.backlogUploadBySecond)
        && Objects.equals(latency, that.latency)
        && Objects.equals(remoteAddress, that.remoteAddress)
        && Objects.equals(serverEventErrors, that.serverEventErrors)
        && Objects.equals(qualifier, that.qualifier)
        && Objects.equals(remoteAdressListForUnknown, that.remoteAdressListForUnknown)
        && Objects.equals(compressionRate, that.compressionRate);
  }

  /**
   * Hashes the same fields equals compares, so the two stay consistent; the hash includes the
   * mutable source summaries, so it can change after in-place source updates.
   */
  @Override
  public int hashCode() {
    return Objects.hash(
        sources,
        name,
        lastContact,
        status,
        version,
        captureTimestamp,
        totalMemory,
        freeMemory,
        maxMemory,
        storageUsedBytes,
        diskTotal,
        diskAvailable,
        sentBytesControlBySecond,
        realTimeUploadBySecond,
        backlogUploadBySecond,
        latency,
        remoteAddress,
        serverEventErrors,
        qualifier,
        remoteAdressListForUnknown,
        compressionRate);
  }

  @Nullable
  public Map<String, Map<?, ?>> getServerEventErrors() {
    return serverEventErrors;
  }

  /**
   * Overwrites the address even when the event has none, in which case it becomes null.
   */
  void updateCollectorSummaryRemoteAddress(@NotNull Map<String, Object> stringObjectMap) {
    this.remoteAddress = Type.STRING.cast(stringObjectMap.get("remote_address"));
  }

  /**
   * Records an error event: it replaces the entry for the same event name, marks the collector
   * ERROR, and then updates either version and address or the unknown-address list, depending on
   * the name.
   */
  void updateCollectorSummaryServerEventErrors(@NotNull Map<String, Object> stringObjectMap) {
    // Works on a copy and republishes it as an unmodifiable view, so the previous map object is
    // never changed.
    Map<String, Map<?, ?>> builder = new HashMap<>(serverEventErrors != null ? serverEventErrors : Collections.emptyMap());
    String event = Strings.nullToEmpty(Type.STRING.cast(stringObjectMap.get("event")));
    builder.put(event, stringObjectMap);
    this.serverEventErrors = Collections.unmodifiableMap(builder);
    Map<String, Long> builderUnknownRemoteAddress;
    if (remoteAdressListForUnknown != null) {
      // Drops the oldest inserted addresses until at most nine remain, so the put below leaves at
      // most ten; for example, ten entries lose their first one and the new address becomes the
      // tenth. Trimming also happens when the name is not "unknown".
      Map<String, Long> tmp = new LinkedHashMap<>(remoteAdressListForUnknown);
      while (tmp.size() >= 10) {
        Iterator<Map.Entry<String, Long>> iterator = tmp.entrySet().iterator();
        iterator.next();
        iterator.remove();
      }
      builderUnknownRemoteAddress = new LinkedHashMap<>(tmp);
    } else {
      // With no previous list a HashMap is used, which has no insertion order for later trimming
      // to rely on.
      builderUnknownRemoteAddress = new HashMap<>();
    }
    this.status = "ERROR";
    // A collector named "unknown" (in any case) keeps a history of addresses instead of a single
    // address and version, and its lastContact moves to this event's timestamp.
    if (!"unknown".equalsIgnoreCase(this.name)) {
      String plugin_version = Strings.nullToEmpty(Type.STRING.cast(stringObjectMap.get("plugin_version")));
      // A missing plugin_version becomes "", not null.
      this.setVersion(plugin_version);
      this.updateCollectorSummaryRemoteAddress(stringObjectMap);
    } else {
      String remote_Address = Type.STRING.cast(stringObjectMap.get("remote_address"));
      lastContact = CollectorSummaryUtil.getValueAsLong(stringObjectMap.get("timestamp"));
      // A repeated address updates its timestamp but keeps its original position in the ordering,
      // so it can be trimmed before addresses added later.
      if (remote_Address != null) builderUnknownRemoteAddress.put(remote_Address, lastContact);
    }
    this.remoteAdressListForUnknown = Collections.unmodifiableMap(builderUnknownRemoteAddress);
  }

  /**
   * Each rate is overwritten, so a key missing from the event clears the old value;
   * sentBytesRealtime and sentBytesResent feed the realtime and backlog fields.
   */
  void updateCollectorSummaryUploadBytes(@NotNull Map<String, Object> stringObjectMap) {
    this.sentBytesControlBySecond = Type.NUMBER.cast(stringObjectMap.get("sentBytesControlBySecond"));
    this.realTimeUploadBySecond = Type.NUMBER.cast(stringObjectMap.get("sentBytesRealtimeBySecond"));
    this.backlogUploadBySecond = Type.NUMBER.cast(stringObjectMap.get("sentBytesResentBySecond"));
    this.compressionRate = Type.NUMBER.cast(stringObjectMap.get("compressionRate"));

  }

  /**
   * Applies per-source byte and event counts only when the event's instance equals this
   * collector's name; a null source_name matches no source.
   */
  void updateCollectorSourcesSummaryUploadBytes(@NotNull Map<String, Object> stringObjectMap) {
    String instance = Type.STRING.cast(stringObjectMap.get("instance"));
    String sourceName = Type.STRING.cast(stringObjectMap.get("source_name"));
    // Mutates the shared source objects in place, which also affects any copy made with the copy
    // constructor.
    if (name.equals(instance) && sources != null && !sources.isEmpty()) {
      sources
          .stream()
          .filter(collectorSourceSummary -> collectorSourceSummary.getName().equals(sourceName))
          .forEach(
              collectorSourceSummary -> {
                collectorSourceSummary.setRealtimeBytes(
                    Type.NUMBER.cast(stringObjectMap.get("realtimeBytes")));
                collectorSourceSummary.setRealtimeEvents(
                    Type.NUMBER.cast(stringObjectMap.get("realtimeEvents")));
                collectorSourceSummary.setResentBytes(
                    Type.NUMBER.cast(stringObjectMap.get("resentBytes")));
                collectorSourceSummary.setResentEvents(
                    Type.NUMBER.cast(stringObjectMap.get("resentEvents")));
              });
    }
  }

  /**
   * Sets the average for sources whose name matches and whose rig name is either unset or equal to
   * the event's rig_name, so a source without a rig name accepts any rig.
   */
  void updateCollectorSummaryAverageChannelsTransmitting(@NotNull Map<String, Object> stringObjectMap) {
        String instance = Type.STRING.cast(stringObjectMap.get("instance"));
        String sourceName = Type.STRING.cast(stringObjectMap.get("source_name"));
        String rigName = Type.STRING.cast(stringObjectMap.get("rig_name"));
        // Conversion to Long is delegated to CollectorSummaryUtil; whatever it returns, including
        // null, is stored.
        Long average = CollectorSummaryUtil.getValueAsLong(stringObjectMap.get("avg"));
        if (name.equals(instance) && sources != null && !sources.isEmpty()) {
            sources
                .stream()
                .filter(collectorSourceSummary -> collectorSourceSummary.getName().equals(sourceName)
                        && (collectorSourceSummary.getRigName() == null || collectorSourceSummary.getRigName().equals(rigName)))
                .forEach(collectorSourceSummary -> collectorSourceSummary.setAverageChannelsTransmitting(average));
        }
    }

  void updateCollectorSummaryLatency(@NotNull Map<String, Object> stringObjectMap) {
    this.latency = Type.NUMBER.cast(stringObjectMap.get("latency"));
  }

  /**
   * Merges only when both summaries have the same name. Sources are paired by name, and inside
   * each pair null fields in the new source take the old values. Only the transfer rates, latency,
   * remote address and error map are inherited at the collector level; memory, disk, version and
   * similar values stay as the new event set them.
   */
  void updateNewCollectorByOld(@Nullable CollectorSummary oldSummary) {
    if (oldSummary != null && oldSummary.name.equals(name)) {
      if (this.sources != null && oldSummary.sources != null) {
        // Each old source with a matching name is applied in turn, so with duplicate names the
        // later old entries fill fields that are still null after the earlier ones.
        this.sources
            .stream()
            .filter(Objects::nonNull)
            .forEach(
                collectorSourceSummary ->
                    oldSummary
                        .sources
                        .stream()
                        .filter(
                            collectorSourceSummaryOld ->
                                collectorSourceSummaryOld
                                    .getName()
                                    .equals(collectorSourceSummary.getName()))
                        .forEach(
                            collectorSourceSummaryOld -> {
                              // Union of the old and new asset keys, with the old ones first; the
                              // builder drops duplicates.
                              ImmutableSet.Builder<AssetKey> builder = ImmutableSet.builder();
                              builder
                                  .addAll(collectorSourceSummaryOld.getAssetsLinkedToSource())
                                  .addAll(collectorSourceSummary.getAssetsLinkedToSource());
                              // fields missing from the new summary keep the previous values

                              collectorSourceSummary.setAssetsLinkedToSource(builder.build());
                              if (collectorSourceSummary.getTimestamp() == null) {
                                collectorSourceSummary.setTimestamp(
                                    collectorSourceSummaryOld.getTimestamp());
                              }
                              if (collectorSourceSummary.getSourceTimestamp() == null) {
                                collectorSourceSummary.setSourceTimestamp(
                                    collectorSourceSummaryOld.getSourceTimestamp());
                              }
                              if (collectorSourceSummary.getAdjustment() == null) {
                                collectorSourceSummary.setAdjustment(
                                    collectorSourceSummaryOld.getAdjustment());
                              }
                              if (collectorSourceSummary.getAverageChannelsTransmitting() == null) {
                                collectorSourceSummary.setAverageChannelsTransmitting(
                                    collectorSourceSummaryOld.getAverageChannelsTransmitting());
                              }
                              if (collectorSourceSummary.getRealtimeBytes() == null) {
                                collectorSourceSummary.setRealtimeBytes(
                                    collectorSourceSummaryOld.getRealtimeBytes());
                              }
                              if (collectorSourceSummary.getRealtimeEvents() == null) {
                                collectorSourceSummary.setRealtimeEvents(
                                    collectorSourceSummaryOld.getRealtimeEvents());
                              }
                              if (collectorSourceSummary.getResentBytes() == null) {
                                collectorSourceSummary.setResentBytes(
                                    collectorSourceSummaryOld.getResentBytes());
                              }
                              if (collectorSourceSummary.getResentEvents() == null) {
                                collectorSourceSummary.setResentEvents(
                                    collectorSourceSummaryOld.getResentEvents());
                              }
                              if (collectorSourceSummary.getRequestsConfig() == null) {
                                collectorSourceSummary.setRequestsConfig(
                                    collectorSourceSummaryOld.getRequestsConfig());
                              }
                              if (collectorSourceSummary.getRequestsRunningConfig() == null) {
                                collectorSourceSummary.setRequestsRunningConfig(
                                    collectorSourceSummaryOld.getRequestsRunningConfig());
                              }
                              if (collectorSourceSummary.getEnabled() == null) {
                                collectorSourceSummary.setEnabled(
                                    collectorSourceSummaryOld.getEnabled());
                              }
                              // A source with no status on either side becomes OFFLINE, so the
                              // equals call below never sees null.
                              if (collectorSourceSummary.getStatus() == null
                                  && collectorSourceSummaryOld.getStatus() == null) {
                                collectorSourceSummary.setStatus("OFFLINE");
                              }
                              if (collectorSourceSummary.getStatus() == null
                                  && collectorSourceSummaryOld.getStatus() != null) {
                                collectorSourceSummary.setStatus(
                                    collectorSourceSummaryOld.getStatus());
                              }
                              // Runs after the old values were copied in, so an OFFLINE source
                              // loses any average, adjustment or source timestamp, including
                              // values just inherited.
                              if (collectorSourceSummary.getStatus().equals("OFFLINE")) {
                                collectorSourceSummary.setAverageChannelsTransmitting(null);
                                collectorSourceSummary.setAdjustment(null);
                                collectorSourceSummary.setSourceTimestamp(null);
                              }
                            }));
      } else if (oldSummary.sources != null) {
        this.sources = oldSummary.sources;
      }

      if (this.remoteAddress == null) {
        this.remoteAddress = oldSummary.getRemoteAddress();
      }

      // An empty map counts as present, so an empty error map from the constructors is not
      // replaced by the old errors.
      if (this.serverEventErrors == null && oldSummary.getServerEventErrors() != null) {
        this.serverEventErrors = ImmutableMap.copyOf(oldSummary.getServerEventErrors());
      }

      if (this.latency == null) {
        this.latency = oldSummary.getLatency();
      }

      if (this.sentBytesControlBySecond == null) {
        this.sentBytesControlBySecond = oldSummary.getSentBytesControlBySecond();
      }

      if (this.backlogUploadBySecond == null) {
        this.backlogUploadBySecond = oldSummary.getBacklogUploadBySecond();
      }

      if (this.realTimeUploadBySecond == null) {
        this.realTimeUploadBySecond = oldSummary.getRealTimeUploadBySecond();
      }
      if (this.compressionRate == null) {
        this.compressionRate = oldSummary.getCompressionRate();
      }
    }
  }

  @Nullable
  public Double getCompressionRate() {
    return compressionRate;
  }

  @VisibleForTesting
  void setRemoteAddress(@Nullable String remoteAddress) {
    this.remoteAddress = remoteAddress;
  }

  @VisibleForTesting
  void setServerEventErrors(@Nullable ImmutableMap<String, Map<?, ?>> serverEventErrors) {
    this.serverEventErrors = serverEventErrors;
  }

  /**
   * updateCollectorSummaryServerEventErrors treats this map as insertion-ordered when it trims;
   * Guava's ImmutableMap keeps insertion order, so the oldest entries should come first.
   */
  @VisibleForTesting
  void setRemoteAdressListForUnknown(
      @Nullable @SuppressWarnings("SameParameterValue") ImmutableMap<String, Long>
          remoteAdressListForUnknown) {
    this.remoteAdressListForUnknown = remoteAdressListForUnknown;
  }

  @VisibleForTesting
  void setLastContact(@Nullable Long lastContact) {
    this.lastContact = lastContact;
  }

  public void setNtpState(@Nullable String ntpState) {
    this.ntpState = ntpState;
  }

  /**
   * Removes the first "liverig-server" and then the first "/"; for example, "liverig-server/abc"
   * becomes "/abc" and then "abc". replaceFirst takes a regex, but neither pattern contains
   * special characters.
   */
  @NotNull
  private static String getQualifierFromFullQualifier(@NotNull String src) {
    return Strings.nullToEmpty(src).replaceFirst("liverig-server", "").replaceFirst("/", "");
  }
}
