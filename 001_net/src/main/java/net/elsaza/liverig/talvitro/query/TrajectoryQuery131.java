/*
 * Reads one trajectory from a TALVITRO 1.3.1 server, as a header alone or with its stations. It
 * parses the XML into TrajectoryData and can keep the raw reply.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.TrajectoryData;

public class TrajectoryQuery131 extends AbstractTrajectoryQuery131 implements TrajectoryQuery {
    private final boolean raw;

    TrajectoryQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean trajectoryStation, boolean raw) {
        // The superclass always gets true for the header, while the station flag decides whether
        // stations are requested. The superclass then reports that flag through
        // hasTrajectoryStation().
        super(uidWell, uidWellbore, uid, filters, range, true, trajectoryStation);
        this.raw = raw;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }

    @Override
    public TrajectoryData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        TrajectoryData result = new TrajectoryData();
        // The station list is created before parsing because the Parser only adds stations to an
        // existing list.
        if (hasTrajectoryStation()) {
            result.setData(new ArrayList<>());
        }
        parse(xml, new TrajectoryQuery.Parser(result));
        // The raw XML is stored only when the caller asks for it. The raw result is always set.
        if (raw) {
            result.setRaw(xml);
        }
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
