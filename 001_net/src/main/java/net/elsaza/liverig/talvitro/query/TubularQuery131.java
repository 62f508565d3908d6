/*
 * Tubular query for TALVITRO 1.3.1 that always asks for requested elements only. It turns the
 * response into TubularData through TubularQuery.Parser and can keep the response XML text.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TubularData;

/**
 * TALVITRO 1.3.1 tubular query; the superclass is passed true for the header and the caller's flag
 * for components.
 */
public class TubularQuery131 extends AbstractTubularQuery131 implements TubularQuery {
    private final boolean raw;

    TubularQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean tubularComponent, boolean raw) {
        super(uidWell, uidWellbore, uid, filters, true, tubularComponent);
        this.raw = raw;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public TubularData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        TubularData result = new TubularData();
        // Parser adds components only to a non-null data list, so creating this list is what
        // switches component collection on.
        if (hasTubularComponent()) {
            result.setData(new ArrayList<>());
        }

        parse(xml, new TubularQuery.Parser(result));

        // The XML text is stored only when raw is set, while the raw result object is always
        // attached.
        if (raw) result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }

}
