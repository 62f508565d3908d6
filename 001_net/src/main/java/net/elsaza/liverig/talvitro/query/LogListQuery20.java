/*
 * Lists the log headers of one wellbore under TALVITRO 2.0. It reuses the 2.0 log query with null
 * per-log arguments and parses the reply with its own inner Parser, because 2.0 replies name the
 * object "Log", not "log".
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;
import net.elsaza.liverig.talvitro.objects.LogDepthIndex;

class LogListQuery20 extends AbstractLogQuery20 implements LogListQuery {

    private final boolean header;

    LogListQuery20(String uidWell, String uidWellbore, boolean header) {
        super(uidWell, uidWellbore, null, null);
        this.header = header;
    }

    @Override
    public List<AbstractLogHeader> parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();

        List<AbstractLogHeader> list = new ArrayList<>();
        // The extra argument is "depth" only when range is a LogDepthIndex. A null range fails
        // instanceof, so "date time" is passed instead.
        parse(xml, new Parser(list), range instanceof LogDepthIndex ? "depth" : "date time");
        return list;
    }

    /**
     * An inner class, so each instance is tied to the enclosing query, unlike the static shared
     * parser.
     */
    class Parser extends Query.AbstractParser {

        private final List<AbstractLogHeader> result;

        public Parser(List<AbstractLogHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            // Matches the capitalised "Log"; other objects are skipped, so a reply without logs
            // yields an empty list.
            if (!"Log".equals(object.get("object")))
                return;

            result.add(LogQuery20.Parser.getHeader(object));
        }

    }

}
