/*
 * Tubular query for TALVITRO 1.4.1 that asks for all or only the requested elements depending on
 * the component flag. It then fills TubularData from the response with TubularQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TubularData;

/**
 * TALVITRO 1.4.1 tubular query; the component flag is kept here because it also chooses the return
 * option.
 */
class TubularQuery141 extends AbstractTubularQuery141 implements TubularQuery {
    private final boolean tubularComponent;
    private final boolean raw;

    TubularQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, boolean tubularComponent, boolean raw) {
        super(uidWell, uidWellbore, uid, filters);
        this.tubularComponent = tubularComponent;
        this.raw = raw;
    }

    @Override
    public String options() {
        // Component data is wanted only when the flag is set, and in that case the full element
        // set is requested.
        return tubularComponent ? "returnElements=all" : "returnElements=requested";
    }

    @Override
    public TubularData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();

        TubularData result = new TubularData();
        // The same flag decides whether a component list exists; without it, Parser records only
        // the header.
        if (tubularComponent) {
            result.setData(new ArrayList<>());
        }

        parse(xml, new TubularQuery.Parser(result));

        // The XML text is kept only when raw is set, while rawResult is always copied from the
        // response.
        if (raw) result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }

}
