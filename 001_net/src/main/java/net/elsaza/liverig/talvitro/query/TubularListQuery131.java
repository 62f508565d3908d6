/*
 * Lists tubulars on TALVITRO 1.3.1 servers. It parses the XML reply into a new list of headers
 * through the shared list Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TubularHeader;

class TubularListQuery131 extends AbstractTubularQuery131 implements TubularListQuery {
    TubularListQuery131(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        // A null uid widens the query to every tubular in the wellbore. The header flag is passed
        // upward, and false keeps detail data out of the request.
        super(uidWell, uidWellbore, null, filters, header, false);
    }

    @Override
    public String options() {
        // The options are fixed. The fields the superclass writes into the request set what the
        // server returns.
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
