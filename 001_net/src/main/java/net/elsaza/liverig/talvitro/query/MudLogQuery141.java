/*
 * Builds the 1.4.1 single mud log request. It keeps the geology interval flag itself, and the flag
 * decides both the server option and whether the interval list is created before parsing.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.MudLogData;

class MudLogQuery141 extends AbstractMudLogQuery141 implements MudLogQuery {
    private final boolean geologyInterval;
    private final boolean raw;

    MudLogQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean geologyInterval, boolean raw) {
        super(uidWell, uidWellbore, uid, filters, range);
        this.geologyInterval = geologyInterval;
        this.raw = raw;
    }

    @Override
    public String options() {
        // Asking for all elements brings the geology intervals back. header-only leaves them out,
        // which matches the null data list set up in parse.
        return this.geologyInterval ? "returnElements=all" : "returnElements=header-only";
    }

    @Override
    public MudLogData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        MudLogData result = new MudLogData();
        // The list is created only when intervals were asked for, so a header request returns data
        // as null, not as an empty list.
        if (geologyInterval) result.setData(new ArrayList<>());
        parse(xml, new MudLogQuery.Parser(result));
        if (raw) result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
