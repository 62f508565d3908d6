/*
 * Builds a TALVITRO 1.3.1 well-list request under a wells root, with one well template that
 * carries the optional filters. It then parses the reply into WellUidName entries through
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
 * TALVITRO 1.3.1 well list; the template names uid and name explicitly because requested-only
 * returns just the elements asked for.
 */
class WellListQuery131 extends AbstractQuery131 implements WellListQuery {
    private final TalvitroFilters filters;

    WellListQuery131(TalvitroFilters filters) {
        this.filters = filters;
    }

    @Override
    public String type() {
        return "well";
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
        // The filters are written as children of the single well template, between its start and
        // its only end element, so they constrain which wells match.
        writeRootElement(writer, "wells");

        writer.writeStartElement("http://www.talvitro.org/schemas/131", "well");
        // The empty uid value and the empty name element ask for both without restricting which
        // wells match.
        writer.writeAttribute("uid", "");
        writer.writeEmptyElement("http://www.talvitro.org/schemas/131", "name");

        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "field", filters.field());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "country", filters.country());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "state", filters.state());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "county", filters.county());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "region", filters.region());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "operator", filters.operator());
        QueryUtil.addFilter(writer, "http://www.talvitro.org/schemas/131", "statusWell", filters.statusWell());

        // Closes only the well element; this method writes no end element for the root opened by
        // writeRootElement.
        writer.writeEndElement();
    }

    @Override
    public List<WellUidName> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        // A fresh list is made on each call. Parser appends to it in response order, and a reply
        // with no well objects gives an empty list.
        List<WellUidName> result = new ArrayList<>();
        parse(xml, new WellListQuery.Parser(result));

        return result;
    }

}
