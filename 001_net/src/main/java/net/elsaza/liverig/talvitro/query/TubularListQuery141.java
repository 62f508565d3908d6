/*
 * Lists tubulars on TALVITRO 1.4.1 servers. It parses the XML reply into a fresh list of
 * TubularHeader through the shared list Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TubularHeader;

class TubularListQuery141 extends AbstractTubularQuery141 implements TubularListQuery {
    private final boolean header;

    TubularListQuery141(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        // A null uid lists all tubulars in the wellbore. The superclass receives only identifiers
        // and filters.
        super(uidWell, uidWellbore, null, filters);
        this.header = header;
    }

    @Override
    public String options() {
        // The options are returnElements=requested whatever header holds.
        return "returnElements=requested";
    }

    @Override
    public List<TubularHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        List<TubularHeader> result = new ArrayList<>();
        parse(xml, new TubularListQuery.Parser(result));
        return result;
    }
}
