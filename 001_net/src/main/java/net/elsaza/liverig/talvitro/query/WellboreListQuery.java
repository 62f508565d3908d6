/*
 * Declares the query that lists wellbores as WellboreUidName entries, and supplies the parser
 * shared by its implementations. The Parser reacts to each parsed object event, skips any whose
 * object key is not wellbore, and appends one entry per wellbore in event order to the caller's
 * list.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.WellboreUidName;

public interface WellboreListQuery extends Query {
    @Override
    List<WellboreUidName> parse(TALVITROResult talvitroResult) throws ParseException;

    class Parser extends AbstractParser {
        private final List<WellboreUidName> result;

        public Parser(List<WellboreUidName> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Events for any other object type add nothing to the list.
            if (!"wellbore".equals(object.get("object")))
                return;
            WellboreUidName entry = new WellboreUidName();
            entry.setUidWell(getString(object, "uidWell"));
            entry.setUid(getString(object, "uid"));
            entry.setNameWell(getString(object, "nameWell"));
            entry.setName(getString(object, "name"));
            result.add(entry);
        }
    }
}
