package net.elsaza.liverig.talvitro;

import com.google.common.base.Preconditions;

import java.util.Objects;

import net.elsaza.liverig.talvitro.objects.RawData;

/**
 * A successful store reply: a non-negative result code plus the XML body. Failures are carried by
 * TALVITROException instead of this class.
 */
public class TALVITROResult {

    public static final short SUCCESS = 1;
    public static final short TRUNCATED = 2;

    private final short result;
    private final String xml;

    public TALVITROResult(short result, String xml) {
        // Negative codes are rejected, so every TALVITROResult is a success or a truncation. The
        // value 0 is still accepted.
        Preconditions.checkArgument(result >= 0, "Use TALVITROException for failure results");
        this.result = result;
        this.xml = xml;
    }

    /**
     * Marks the result as SUCCESS with code 1.
     */
    public TALVITROResult(String xml) {
        this(SUCCESS, xml);
    }

    public short getResult() {
        return result;
    }

    public String getXml() {
        return xml;
    }

    public RawData toRawData() {
        return new RawData(result, xml);
    }

    /**
     * Two results are equal when both the code and the XML match. The XML may be null, and
     * Objects.equals handles that.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TALVITROResult that = (TALVITROResult) o;
        return result == that.result &&
                Objects.equals(xml, that.xml);
    }

    @Override
    public int hashCode() {
        return Objects.hash(result, xml);
    }
}
