/*
 * Builds the 1.4.1 mud log listing request. Unlike the 1.3.1 form, it keeps the header flag itself
 * and uses it only to choose the returnElements option.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.MudLogHeader;

class MudLogListQuery141 extends AbstractMudLogQuery141 implements MudLogListQuery {
    private final boolean header;

    MudLogListQuery141(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        super(uidWell, uidWellbore, null, filters, null);
        this.header = header;
    }

    @Override
    public String options() {
        // With header true the server returns header fields, so depth and names can be filled.
        // With false it returns ids only, and every other field of each MudLogHeader stays null.
        return this.header ? "returnElements=header-only" : "returnElements=id-only";
    }

    @Override
    public List<MudLogHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        List<MudLogHeader> result = new ArrayList<>();
        parse(xml, new MudLogListQuery.Parser(result));
        return result;
    }
}
