/*
 * Capability query for TALVITRO 1.4.1. It writes no query body, asks for the 1.4.1 schema version
 * through the options string, and parses the reply with the shared CapabilityQuery.Parser, tagging
 * each entry with TALVITRO_141.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.ApiVers;
import net.elsaza.liverig.talvitro.objects.CapServer;

public class CapabilityQuery141 extends AbstractQuery141 implements CapabilityQuery {

    @Override
    public String type() {
        // Returns null because a capability request targets no data-object type.
        return null;
    }

    @Override
    public String options() {
        return "dataVersion=" + ApiVers.TALVITRO_141.getSchemaVersion();
    }

    /**
     * Left empty: a capability request carries no query template.
     */
    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {

    }

    /**
     * Collects every capServer in the reply XML into a fresh list; the list may be empty.
     */
    @Override
    public List<CapServer> parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();

        List<CapServer> list = new ArrayList<>();
        parse(xml, new CapabilityQuery.Parser(list, ApiVers.TALVITRO_141));
        return list;
    }
}
