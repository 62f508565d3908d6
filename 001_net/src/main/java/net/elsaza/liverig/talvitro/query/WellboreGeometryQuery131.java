/*
 * Wraps a single wellbore-geometry request and turns the XML reply into a WellboreGeometryData.
 * parse streams the XML through WellboreGeometryQuery.Parser, which fills the result object, and
 * then attaches the raw text as the flags require.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryData;

/**
 * Query for a single wellbore geometry under TALVITRO 1.3.1; the section flag is handed to the
 * superclass and read back through hasWellboreGeometrySection().
 */
public class WellboreGeometryQuery131 extends AbstractWellboreGeometryQuery131 implements WellboreGeometryQuery {
    private final boolean raw;

    WellboreGeometryQuery131(String uidWell, String uidWellbore, String uid, boolean wellboreGeometrySection, boolean raw) {
        super(uidWell, uidWellbore, uid, null, true, wellboreGeometrySection);
        this.raw = raw;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public WellboreGeometryData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        WellboreGeometryData result = new WellboreGeometryData();
        // The data list is created up front only when the section was asked for; otherwise it
        // stays at WellboreGeometryData's default before parsing.
        if (hasWellboreGeometrySection())
            result.setData(new ArrayList<>());
        parse(xml, new WellboreGeometryQuery.Parser(result));
        // The XML text is kept only when raw is set, while the result value is copied on every
        // call.
        if (raw)
            result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
