/*
 * Describes a server's TALVITRO capabilities and renders them, through toString, as a capServers XML
 * document in the namespace of the chosen API version. Name, vendor and version are limited to 64
 * characters and left out when null. The functions map adds one function element per entry,
 * listing the data objects that function supports. Unlike CapClient, the schemaVersion element
 * comes from the API version.
 */
package net.elsaza.liverig.talvitro.objects;

import com.google.common.base.Preconditions;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;

public class CapServer {

    private final ApiVers apiVers;
    private String name;
    private String vendor;
    private String version;
    /**
     * Maps a function name to its data-object names; it is stored by reference, and null means no
     * function elements are written.
     */
    private Map<String, List<String>> functions;

    /**
     * A null version fails at once with a NullPointerException.
     */
    public CapServer(ApiVers apiVers) {
        this.apiVers = Preconditions.checkNotNull(apiVers);
    }

    public ApiVers getApiVers() {
        return apiVers;
    }

    public String getName() {
        return name;
    }

    /**
     * Null or at most 64 characters; longer input throws IllegalArgumentException and leaves the
     * field unchanged.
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
     * Returns the stored map itself, so changes made through it show up in the next toString.
     */
    public Map<String, List<String>> getFunctions() {
        return functions;
    }

    public void setFunctions(Map<String, List<String>> functions) {
        this.functions = functions;
    }

    /**
     * Produces a new document each time, putting the version string in the root version attribute
     * and the capServer apiVers attribute.
     */
    @Override
    public String toString() {
        final String namespace = apiVers.getNamespace();
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            writer.setDefaultNamespace(namespace);
            writer.writeStartElement(namespace, "capServers");
            // Emits the xmlns declaration on the root; the preceding setDefaultNamespace only
            // bound it for the writer.
            writer.writeDefaultNamespace(namespace);
            writer.writeAttribute("version", apiVers.toString());
            writer.writeStartElement(namespace, "capServer");
            writer.writeAttribute("apiVers", apiVers.toString());
            writeSimpleElement(writer, namespace, "name", name);
            writeSimpleElement(writer, namespace, "vendor", vendor);
            writeSimpleElement(writer, namespace, "version", version);
            writeSimpleElement(writer, namespace, "schemaVersion", apiVers.getSchemaVersion());
            if (functions != null) {
                // Elements follow the map's iteration order. An entry {"WMLS_GetFromStore":
                // ["well", "log"]} becomes one function element with name="WMLS_GetFromStore" and
                // two dataObject children.
                for (Map.Entry<String, List<String>> function : functions.entrySet()) {
                    writer.writeStartElement(namespace, "function");
                    writer.writeAttribute("name", function.getKey());
                    // A null list for an entry fails here with a NullPointerException; null names
                    // inside the list are skipped by writeSimpleElement.
                    for (String dataObject : function.getValue()) {
                        writeSimpleElement(writer, namespace, "dataObject", dataObject);
                    }
                    writer.writeEndElement();
                }
            }
            // Ends every element still open, capServer and capServers, before the document closes.
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            // Wrapped unchecked, since toString cannot throw XMLStreamException.
            throw new RuntimeException(e);
        }
        return sw.toString();
    }

    /**
     * Null values produce no element; empty strings produce an empty one.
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
