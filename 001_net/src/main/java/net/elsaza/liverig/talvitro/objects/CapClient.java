/*
 * Describes a client's TALVITRO capabilities and renders them, through toString, as a capClients XML
 * document in the namespace of the chosen API version. The version is fixed at construction, while
 * name, vendor and version can be set later. Each of these is limited to 64 characters, and a null
 * one is simply left out of the output.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Preconditions;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;

public class CapClient {

    private final ApiVers apiVers;
    private String name;
    private String vendor;
    private String version;

    /**
     * Rejects a null version with a NullPointerException, since toString needs its namespace.
     */
    public CapClient(ApiVers apiVers) {
        this.apiVers = Preconditions.checkNotNull(apiVers);
    }

    public ApiVers getApiVers() {
        return apiVers;
    }

    public String getName() {
        return name;
    }

    /**
     * Accepts null or up to 64 characters; a 65-character name throws IllegalArgumentException and
     * leaves the old value in place.
     */
    public void setName(String name) {
        Preconditions.checkArgument(name == null || name.length() <= 64);
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        Preconditions.checkArgument(vendor == null || vendor.length() <= 64);
        this.vendor = vendor;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        Preconditions.checkArgument(version == null || version.length() <= 64);
        this.version = version;
    }

    /**
     * Builds the document fresh on each call. The root element carries a version attribute, and
     * capClient carries apiVers, both set to the version string such as "1.3.1".
     */
    @Override
    public String toString() {
        final String namespace = apiVers.getNamespace();
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            // setDefaultNamespace only binds the prefix; writeDefaultNamespace after the start
            // element is what emits the xmlns attribute on the root.
            writer.setDefaultNamespace(namespace);
            writer.writeStartElement(namespace, "capClients");
            writer.writeDefaultNamespace(namespace);
            writer.writeAttribute("version", apiVers.toString());
            writer.writeStartElement(namespace, "capClient");
            writer.writeAttribute("apiVers", apiVers.toString());
            writeSimpleElement(writer, namespace, "name", name);
            writeSimpleElement(writer, namespace, "vendor", vendor);
            writeSimpleElement(writer, namespace, "version", version);
            // Always writes this fixed list, whatever apiVers holds.
            writeSimpleElement(writer, namespace, "schemaVersion", "1.3.1.1,1.4.1.1");
            // Closes both open elements, capClient and capClients, so no explicit end-element
            // calls are needed.
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            // Serialization errors are rethrown unchecked, because toString cannot declare
            // XMLStreamException.
            throw new RuntimeException(e);
        }
        // Read after the try block, once the writer has been closed.
        return sw.toString();
    }

    /**
     * Skips null values entirely; an empty string still produces an empty element.
     */
    private static void writeSimpleElement(XMLStreamWriter writer, String namespace, String name, String value)
            throws XMLStreamException {
        if (value != null) {
            writer.writeStartElement(namespace, name);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }

}
