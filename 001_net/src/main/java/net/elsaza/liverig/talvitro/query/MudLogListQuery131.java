/*
 * Builds the 1.3.1 mud log listing request and collects the parsed headers into a new list.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.MudLogHeader;

class MudLogListQuery131 extends AbstractMudLogQuery131 implements MudLogListQuery {
    MudLogListQuery131(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        // Passes no uid and no range, so no single mud log is targeted. It passes false in the
        // slot that MudLogQuery131 fills with its geology interval flag. The header flag from the
        // caller goes through unchanged.
        super(uidWell, uidWellbore, null, filters, null, header, false);
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public List<MudLogHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        List<MudLogHeader> result = new ArrayList<>();
        parse(xml, new MudLogListQuery.Parser(result));
        // When the reply holds no mudLog events, the result is an empty list, not null.
        return result;
    }
}
