/*
 * Builds a TALVITRO 1.4.1 well-list request in the 1series namespace, with a well template that
 * holds only filter children. It then parses the reply into WellUidName entries through
 * WellListQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.WellUidName;

/**
 * TALVITRO 1.4.1 well list; id-only returns uid and name, so no empty placeholders are written in
 * the template.
 */
class WellListQuery141 extends AbstractQuery141 implements WellListQuery {
    private final TalvitroFilters filters;

    WellListQuery141(TalvitroFilters filters) {
        this.filters = filters;
    }

    @Override
    public String type() {
        return "well";
    }

    @Override
    public String options() {
        // This option is what lets the template below leave out the uid attribute and the name
        // element that the 1.3.1 form writes.
        return "returnElements=id-only";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        writeRootElement(writer, "wells");

        // No uid attribute or name element follows; only the filter children are written inside
        // this element.
        writer.writeStartElement("http://www.talvitro.org/schemas/1series", "well");

        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "field", filters.field());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "country", filters.country());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "state", filters.state());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "county", filters.county());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "region", filters.region());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "operator", filters.operator());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/1series", "statusWell", filters.statusWell());

        // Closes the well element opened above; the root element is not closed in this method.
        writer.writeEndElement();
    }

    @Override
    public List<WellUidName> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        // A new list is made on each call and filled in response order, so an empty reply returns
        // an empty list.
        List<WellUidName> result = new ArrayList<>();
        parse(xml, new WellListQuery.Parser(result));

        return result;
    }

}
