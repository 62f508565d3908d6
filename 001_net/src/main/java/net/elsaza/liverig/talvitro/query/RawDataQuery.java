/*
 * Declares a query whose parse step yields a RawData. TrajectoryQuery narrows that return type
 * further, to TrajectoryData.
 */
package net.elsaza.liverig.talvitro.query;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.RawData;

public interface RawDataQuery extends Query {
    @Override
    RawData parse(TALVITROResult talvitroResult) throws ParseException;
}
