/*
 * Wraps a single wellbore-geometry request and parses its XML reply into a WellboreGeometryData.
 * The section flag is kept here and drives both the request option and whether the data list is
 * created before WellboreGeometryQuery.Parser fills the result.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryData;

class WellboreGeometryQuery141 extends AbstractWellboreGeometryQuery141 implements WellboreGeometryQuery {
    private final boolean wellboreGeometrySection;
    private final boolean raw;

    WellboreGeometryQuery141(String uidWell, String uidWellbore, String uid, boolean wellboreGeometrySection, boolean raw) {
        super(uidWell, uidWellbore, uid, null);
        this.wellboreGeometrySection = wellboreGeometrySection;
        this.raw = raw;
    }

    @Override
    public String options() {
        // Asking for the section switches the option to returnElements=all; otherwise only the
        // requested elements come back.
        return wellboreGeometrySection ? "returnElements=all" : "returnElements=requested";
    }

    @Override
    public WellboreGeometryData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        WellboreGeometryData result = new WellboreGeometryData();
        // The list is created before parsing only when the section was requested, matching the all
        // option above.
        if (wellboreGeometrySection)
            result.setData(new ArrayList<>());
        parse(xml, new WellboreGeometryQuery.Parser(result));
        if (raw)
            result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
