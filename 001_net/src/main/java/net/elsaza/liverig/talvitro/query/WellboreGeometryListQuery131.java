package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryHeader;

/**
 * TALVITRO 1.3.1 geometry list; no uid or filters are given, so every geometry of the wellbore is
 * requested, and sections are never asked for.
 */
class WellboreGeometryListQuery131 extends AbstractWellboreGeometryQuery131 implements WellboreGeometryListQuery {

    WellboreGeometryListQuery131(String uidWell, String uidWellbore, boolean header) {
        super(uidWell, uidWellbore, null, null, header, false);
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public List<WellboreGeometryHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        List<WellboreGeometryHeader> result = new ArrayList<>();
        // Every wbGeometry object becomes one header; nothing is filtered by uid here.
        parse(xml, new WellboreGeometryListQuery.Parser(result));

        return result;
    }

}
