/*
 * Holds a shared helper that query classes use to write optional filter elements into their
 * request XML.
 */
package net.elsaza.liverig.talvitro.query;

import com.google.common.base.Strings;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class QueryUtil {
    /**
     * Writes one element, named filterName in the nameSpace namespace and holding filterValue as
     * its text. A null or empty value writes nothing, so an unset filter adds no element to the
     * request at all.
     */
    static void addFilter(XMLStreamWriter writer, String nameSpace, String filterName, String filterValue) throws XMLStreamException {
        if (!Strings.isNullOrEmpty(filterValue)) {
            writer.writeStartElement(nameSpace, filterName);
            writer.writeCharacters(filterValue);
            writer.writeEndElement();
        }
    }
}
