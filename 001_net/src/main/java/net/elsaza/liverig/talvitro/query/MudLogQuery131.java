/*
 * Builds the 1.3.1 single mud log request, for either the header alone or the header with geology
 * intervals in a range, and parses the reply into a MudLogData.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.MudLogData;

class MudLogQuery131 extends AbstractMudLogQuery131 implements MudLogQuery {
    private final boolean raw;

    MudLogQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean geologyInterval, boolean raw) {
        // The true argument and the geology interval flag go to the superclass. The superclass
        // reports the flag back through hasGeologyInterval().
        super(uidWell, uidWellbore, uid, filters, range, true, geologyInterval);
        this.raw = raw;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public MudLogData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        MudLogData result = new MudLogData();
        // The list must exist before parsing starts, because the parser adds intervals only to a
        // list that is not null. Without it the data stays null.
        if (hasGeologyInterval()) result.setData(new ArrayList<>());
        parse(xml, new MudLogQuery.Parser(result));
        if (raw) result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
