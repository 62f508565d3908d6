/*
 * Declares the mud log listing query, whose parse returns one MudLogHeader per mudLog event. It
 * reuses MudLogQuery.Parser.getHeader, so depth indexes are read the same way as in single mud log
 * queries.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MudLogHeader;

public interface MudLogListQuery extends Query {
    @Override
    List<MudLogHeader> parse(TALVITROResult result) throws ParseException;

    class Parser extends AbstractParser {
        private final List<MudLogHeader> result;

        public Parser(List<MudLogHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"mudLog".equals(object.get("object"))) return;
            // Duplicates are not merged, so the list keeps the same count and order as the events.
            result.add(MudLogQuery.Parser.getHeader(object));
        }
    }
}
