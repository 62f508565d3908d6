/*
 * Defines log-list queries, which return log headers, and the parser shared by the 1.3.1 and 1.4.1
 * variants. For each object the base parser reports, event() keeps only those named "log" and
 * turns them into headers with LogQuery.Parser.getHeader.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;

public interface LogListQuery extends Query {

    @Override
    List<AbstractLogHeader> parse(TALVITROResult result) throws ParseException;

    class Parser extends Query.AbstractParser {

        private final List<AbstractLogHeader> result;

        public Parser(List<AbstractLogHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // The match is case-sensitive and lowercase; LogListQuery20 uses its own parser to
            // match "Log".
            if (!"log".equals(object.get("object")))
                return;

            result.add(LogQuery.Parser.getHeader(object));
        }

    }

}
