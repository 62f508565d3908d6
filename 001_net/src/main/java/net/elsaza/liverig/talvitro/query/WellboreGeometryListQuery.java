/*
 * Gathers one WellboreGeometryHeader per wbGeometry object in a parsed response. It reuses
 * WellboreGeometryQuery.Parser.getHeader, so list and single queries read headers the same way.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreGeometryHeader;

public interface WellboreGeometryListQuery extends Query {
    public List<WellboreGeometryHeader> parse(TALVITROResult talvitroResult) throws ParseException;

    static class Parser extends AbstractParser {
        private final List<WellboreGeometryHeader> result;

        public Parser(List<WellboreGeometryHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Headers are not compared with one another here, so every wbGeometry event adds an
            // entry, whatever its uids.
            if (!"wbGeometry".equals(object.get("object"))) return;
            result.add(WellboreGeometryQuery.Parser.getHeader(object));
        }
    }
}
