/*
 * Holds one channel reading that arrived from a channel with no proper configuration. The five
 * reading fields go to ChannelActivity, and this class adds where the data came from (protocol,
 * collector instance, source name), seven talvitro well, wellbore and object identifiers, and a
 * free-form extra map. equals and hashCode first defer to the parent and then use the same eleven
 * own fields, so the two stay consistent. toString prints the parent's reading fields and every
 * own field except extra.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;

import com.google.common.base.Objects;

/**
 * Unconfigured channel is an event that identifies data volume from channel that was not properly configured.
 */
public class UnconfiguredChannelActivity extends ChannelActivity {

    /**
     * Every own field is final and set once in the constructor, so an instance never changes after
     * it is built, apart from the contents of the extra map.
     */
    private final String protocol;
    private final String collectorInstance;
    private final String sourceName;

    private final String talvitroWellName;
    private final String talvitroObjectType;
    private final String talvitroObjectUid;
    private final String talvitroWellUid;
    private final String talvitroObjectName;
    private final String talvitroWellboreName;
    private final String talvitroWellboreUid;

    /**
     * The constructor keeps the caller's map reference as it is. Any later change the caller makes
     * to that map shows up in equals, hashCode and what this object exposes.
     */
    private final Map<String, Object> extra;

    /**
     * Parameter order differs from field order: talvitroObjectName comes before talvitroWellUid here,
     * so callers passing positional strings must follow this signature, not the field list.
     */
    public UnconfiguredChannelActivity(String mnemonic,
                                       String value,
                                       String uom,
                                       Double timestamp,
                                       Double adjusted_index_timestamp,
                                       String protocol,
                                       String collectorInstance,
                                       String sourceName,
                                       String talvitroWellName,
                                       String talvitroObjectType,
                                       String talvitroObjectUid,
                                       String talvitroObjectName,
                                       String talvitroWellUid,
                                       String talvitroWellboreName,
                                       String talvitroWellboreUid,
                                       Map<String, Object> extra) {
        // The parent takes the reading itself: mnemonic, value, unit of measure and the two
        // timestamps.
        super(mnemonic, value, uom, timestamp, adjusted_index_timestamp);
        this.protocol = protocol;
        this.collectorInstance = collectorInstance;
        this.sourceName = sourceName;
        this.talvitroWellName = talvitroWellName;
        this.talvitroObjectType = talvitroObjectType;
        this.talvitroObjectUid = talvitroObjectUid;
        // Fields are assigned by name, so the swapped position of talvitroObjectName and
        // talvitroWellUid in the signature has no effect here.
        this.talvitroWellUid = talvitroWellUid;
        this.talvitroObjectName = talvitroObjectName;
        this.talvitroWellboreName = talvitroWellboreName;
        this.talvitroWellboreUid = talvitroWellboreUid;
        this.extra = extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An instanceof check rather than a getClass check, so a subclass instance can compare
        // equal to an instance of this class.
        if (!(o instanceof UnconfiguredChannelActivity)) return false;
        // Runs the parent comparison first, so two activities with different readings are unequal
        // before any source or talvitro field is looked at.
        if (!super.equals(o)) return false;

        UnconfiguredChannelActivity that = (UnconfiguredChannelActivity) o;

        // Guava's Objects.equal is null-safe, so two null fields count as equal and a null field
        // never throws.
        return Objects.equal(protocol, that.protocol)
                && Objects.equal(collectorInstance, that.collectorInstance)
                && Objects.equal(sourceName, that.sourceName)
                && Objects.equal(talvitroWellName, that.talvitroWellName)
                && Objects.equal(talvitroObjectType, that.talvitroObjectType)
                && Objects.equal(talvitroObjectUid, that.talvitroObjectUid)
                && Objects.equal(talvitroWellUid, that.talvitroWellUid)
                && Objects.equal(talvitroObjectName, that.talvitroObjectName)
                && Objects.equal(talvitroWellboreName, that.talvitroWellboreName)
                && Objects.equal(talvitroWellboreUid, that.talvitroWellboreUid)
                && Objects.equal(extra, that.extra);
    }

    @Override
    public int hashCode() {
        // Mixes the parent hash with the same eleven fields that equals compares, so equal objects
        // always get equal hashes.
        return Objects.hashCode(super.hashCode(),
                protocol,
                collectorInstance,
                sourceName,
                talvitroWellName,
                talvitroObjectType,
                talvitroObjectUid,
                talvitroObjectName,
                talvitroWellUid,
                talvitroWellboreName,
                talvitroWellboreUid,
                extra);
    }

    @Override
    public String toString() {
        // extra is left out of this text, so two objects that print the same can still be unequal
        // when only their extra maps differ.
        return "UnconfiguredChannelActivity{"
                + "protocol='" + protocol + '\''
                + ", collectorInstance='" + collectorInstance + '\''
                + ", sourceName='" + sourceName + '\''
                + ", talvitroWellUid='" + talvitroWellUid + '\''
                + ", talvitroWellName='" + talvitroWellName + '\''
                + ", talvitroWellboreName='" + talvitroWellboreName + '\''
                + ", talvitroWellboreUid='" + talvitroWellboreUid + '\''
                + ", talvitroObjectType='" + talvitroObjectType + '\''
                + ", talvitroObjectUid='" + talvitroObjectUid + '\''
                + ", talvitroObjectName='" + talvitroObjectName + '\''
                + ", mnemonic='" + mnemonic + '\''
                + ", value='" + value + '\''
                + ", uom='" + uom + '\''
                + ", timestamp=" + timestamp
                + ", adjusted_index_timestamp=" + adjusted_index_timestamp
                + '}';
    }

}
