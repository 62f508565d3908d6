/*
 * Holds the descriptive fields of a server-capabilities record and renders them as a capServers
 * XML document in the namespace of its ApiVers. The setters cap the text fields at 64 characters.
 * toString builds fresh XML from the current field values on each call and leaves out any field
 * that is null.
 */
package net.elsaza.liverig.talvitro.objects;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.plugin.guava.base.Preconditions;
import net.elsaza.liverig.util.XMLOutputFactoryFactory;
import net.elsaza.liverig.util.XMLStreamWriterAutoCloseable;

public class CapServer {

    /**
     * Required and fixed at construction; it supplies the namespace, both version attributes and
     * the schemaVersion text for the XML.
     */
    private final ApiVers apiVers;
    private String name;
    private String vendor;
    private String version;
    /**
     * Maps each function name to its data object names; the map is stored as passed, so later
     * changes to it show up in toString.
     */
    private Map<String, List<String>> functions;

    public CapServer(ApiVers apiVers) {
        this.apiVers = Preconditions.checkNotNull(apiVers);
    }

    public ApiVers getApiVers() {
        return apiVers;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null clears the value; a 65-character name is rejected before the field changes.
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

    public Map<String, List<String>> getFunctions() {
        return functions;
    }

    public void setFunctions(Map<String, List<String>> functions) {
        this.functions = functions;
    }

    @Override
    public String toString() {
        String namespace = apiVers.getNamespace();
        StringWriter sw = new StringWriter();
        try (XMLStreamWriterAutoCloseable ac = XMLOutputFactoryFactory.createXMLStreamWriter(sw)) {
            XMLStreamWriter writer = ac.get();
            // Binding the default namespace before writing lets the elements appear unprefixed,
            // and writeDefaultNamespace then declares it on the root.
            writer.setDefaultNamespace(namespace);
            writer.writeStartElement(namespace, "capServers");
            writer.writeDefaultNamespace(namespace);
            writer.writeAttribute("version", apiVers.toString());

            writer.writeStartElement(namespace, "capServer");
            writer.writeAttribute("apiVers", apiVers.toString());
            writeSimpleElement(writer, namespace, "name", name);
            writeSimpleElement(writer, namespace, "vendor", vendor);
            writeSimpleElement(writer, namespace, "version", version);
            writeSimpleElement(writer, namespace, "schemaVersion", apiVers.getSchemaVersion());

            // Entries are written in the map's own iteration order, each as a function element
            // with one dataObject child per list item.
            if (functions != null) {
                for (Map.Entry<String, List<String>> function : functions.entrySet()) {
                    writer.writeStartElement(namespace, "function");
                    writer.writeAttribute("name", function.getKey());
                    for (String dataObject : function.getValue()) {
                        writeSimpleElement(writer, namespace, "dataObject", dataObject);
                    }
                    writer.writeEndElement();
                }
            }

            // writeEndDocument closes the still-open capServer and capServers elements, so they
            // need no explicit end calls.
            writer.writeEndDocument();
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
        // try-with-resources has already closed the stream writer by the time the buffer is read
        // here.
        return sw.toString();
    }

    private static void writeSimpleElement(XMLStreamWriter writer, String namespace, String name, String value) throws XMLStreamException {
        if (value != null) {
            writer.writeStartElement(namespace, name);
            writer.writeCharacters(value);
            writer.writeEndElement();
        }
    }
}
