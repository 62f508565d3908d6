/*
 * Lists trajectories on TALVITRO 1.4.1 servers. Unlike the 1.3.1 form, it chooses the returned
 * elements through options, and it parses the XML reply into a list of headers.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.TrajectoryHeader;

class TrajectoryListQuery141 extends AbstractTrajectoryQuery141 implements TrajectoryListQuery {
    /**
     * Stores the header choice passed in by the factory, which it takes from
     * HeaderElements.hasIndex().
     */
    private final boolean header;

    TrajectoryListQuery141(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        super(uidWell, uidWellbore, null, filters, null);
        this.header = header;
    }

    @Override
    public String options() {
        // When the flag is true, the server is asked for full headers, including the depth bounds.
        // When it is false, the server is asked for ids only, so getHeader leaves the depth fields
        // it cannot find empty.
        return header ? "returnElements=header-only" : "returnElements=id-only";
    }

    @Override
    public List<TrajectoryHeader> parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        List<TrajectoryHeader> result = new ArrayList<>();
        parse(xml, new TrajectoryListQuery.Parser(result));
        return result;
    }
}
