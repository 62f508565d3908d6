/*
 * Declares the trajectory list query, whose parse returns one TrajectoryHeader per trajectory
 * found in the response. Its Parser adds a header for each event and builds each one with
 * TrajectoryQuery.Parser.getHeader, so list and single reads map fields the same way.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.TrajectoryHeader;

public interface TrajectoryListQuery extends Query {
    @Override
    List<TrajectoryHeader> parse(TALVITROResult talvitroResult) throws ParseException;

    class Parser extends Query.AbstractParser {
        private final List<TrajectoryHeader> result;

        public Parser(List<TrajectoryHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Events for any other object kind are skipped. Every trajectory event adds an entry,
            // so duplicate events would yield duplicate headers.
            if (!"trajectory".equals(object.get("object"))) {
                return;
            }
            result.add(TrajectoryQuery.Parser.getHeader(object));
        }
    }
}
