/*
 * Declares the tubular list query, whose parse returns one TubularHeader per tubular in the
 * response. Headers are built with TubularQuery.Parser.getHeader, so list and single reads read
 * the same fields.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.TubularHeader;

public interface TubularListQuery extends Query {
    @Override
    List<TubularHeader> parse(TALVITROResult talvitroResult) throws ParseException;

    class Parser extends Query.AbstractParser {
        private final List<TubularHeader> result;

        public Parser(List<TubularHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Events for other object kinds are ignored. Each tubular event appends a header, even
            // when that tubular has already been listed.
            if (!"tubular".equals(object.get("object"))) {
                return;
            }
            result.add(TubularQuery.Parser.getHeader(object));
        }
    }
}
