/*
 * Collects the uid and name of each well object in a parsed response into a caller-supplied list
 * of WellUidName.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellUidName;

public interface WellListQuery extends Query {

    public List<WellUidName> parse(TALVITROResult talvitroResult) throws ParseException;


    static class Parser extends AbstractParser {
        private final List<WellUidName> result;

        public Parser(List<WellUidName> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Non-well events are skipped. Each well event adds one entry with no duplicate check,
            // so a well reported twice appears twice, in response order.
            if (!"well".equals(object.get("object"))) return;

            WellUidName entry = new WellUidName();
            entry.setUid(getString(object, "uid"));
            entry.setName(getString(object, "name"));
            result.add(entry);
        }
    }
}
