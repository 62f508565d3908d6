/*
 * Lists wellbore geometries for TALVITRO 1.4.1, asking for requested elements only. Each
 * wbGeometry object in the response becomes one header through WellboreGeometryListQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryHeader;

/**
 * TALVITRO 1.4.1 geometry list across the whole wellbore, with no uid or filters passed to the
 * superclass.
 */
class WellboreGeometryListQuery141 extends AbstractWellboreGeometryQuery141 implements WellboreGeometryListQuery {
    private final boolean header;

    WellboreGeometryListQuery141(String uidWell, String uidWellbore, boolean header) {
        super(uidWell, uidWellbore, null, null);
        this.header = header;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public List<WellboreGeometryHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        // A new list is made on each call, and headers are appended in response order. The data
        // map of each event is not read.
        List<WellboreGeometryHeader> result = new ArrayList<>();
        parse(xml, new WellboreGeometryListQuery.Parser(result));

        return result;
    }

}
