/*
 * Reads one trajectory from a TALVITRO 1.4.1 server. It maps the station flag onto returnElements
 * and parses the reply into TrajectoryData.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.TrajectoryData;

class TrajectoryQuery141 extends AbstractTrajectoryQuery141 implements TrajectoryQuery {
    private final boolean trajectoryStation;
    private final boolean raw;

    TrajectoryQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters, LogIndex range, boolean trajectoryStation, boolean raw) {
        super(uidWell, uidWellbore, uid, filters, range);
        this.trajectoryStation = trajectoryStation;
        this.raw = raw;
    }

    @Override
    public String options() {
        // With stations, the server is asked for all elements. Without them, it is asked for the
        // header only, and no range is needed.
        return trajectoryStation ? "returnElements=all" : "returnElements=header-only";
    }

    @Override
    public TrajectoryData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        TrajectoryData result = new TrajectoryData();
        // The station list exists only when stations were requested, so the Parser adds nothing to
        // a header-only read.
        if (trajectoryStation) {
            result.setData(new ArrayList<>());
        }
        parse(xml, new TrajectoryQuery.Parser(result));
        // Raw XML is kept only on request. The raw result from the response is always attached.
        if (raw) {
            result.setRaw(xml);
        }
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
