/*
 * Lists trajectories on TALVITRO 1.3.1 servers and parses the XML reply into a fresh list of
 * headers through the shared list Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TrajectoryHeader;

class TrajectoryListQuery131 extends AbstractTrajectoryQuery131 implements TrajectoryListQuery {
    /**
     * The uid and range are null and the station flag is false, so the query covers all
     * trajectories in the wellbore. The header flag goes to the superclass instead of into
     * options.
     */
    TrajectoryListQuery131(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        super(uidWell, uidWellbore, null, filters, null, header, false);
    }

    @Override
    public String options() {
        // The options stay fixed whatever the flag. Under 1.3.1 the fields requested by the
        // superclass decide what comes back.
        return "returnElements=requested";
    }

    @Override
    public List<TrajectoryHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        List<TrajectoryHeader> result = new ArrayList<>();
        parse(xml, new TrajectoryListQuery.Parser(result));
        return result;
    }
}
