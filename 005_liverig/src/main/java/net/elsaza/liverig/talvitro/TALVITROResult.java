/*
 * Pairs a non-negative return code with an XML string. StoreSoapPortService reads the code as the
 * SOAP return value and the XML as the output, and toRawData carries both into a RawData.
 */
package net.elsaza.liverig.talvitro;

import java.util.Objects;

import net.elsaza.liverig.plugin.guava.base.Preconditions;
import net.elsaza.liverig.talvitro.objects.RawData;

/**
 * Holds a non-negative TALVITRO return code with its XML; failures are carried by TALVITROException
 * instead.
 */
public class TALVITROResult {

    public static final short SUCCESS = 1;
    public static final short TRUNCATED = 2;

    private final short result;
    private final String xml;

    public TALVITROResult(short result, String xml) {
        // Zero is accepted as well as the SUCCESS and TRUNCATED constants; xml is not checked and
        // may be null.
        Preconditions.checkArgument(result >= 0, "Use TALVITROException for failure results");
        this.result = result;
        this.xml = xml;
    }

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

    @Override
    public boolean equals(Object o) {
        // Equality needs the same class, code and XML, and two null XML values count as equal.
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
