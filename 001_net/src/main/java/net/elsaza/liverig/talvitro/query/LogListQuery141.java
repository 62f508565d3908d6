/*
 * Lists the log headers of one wellbore under TALVITRO 1.4.1. It reuses the 1.4.1 log query with
 * nulls for the per-log arguments, picks the returnElements option from the header flag, and
 * parses the reply with the shared LogListQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;

class LogListQuery141 extends AbstractLogQuery141 implements LogListQuery {

    private final boolean header;

    LogListQuery141(String uidWell, String uidWellbore, TalvitroFilters filters, boolean header) {
        super(uidWell, uidWellbore, null, filters, null);
        this.header = header;
    }

    @Override
    public String options() {
        // header=true gives "returnElements=header-only", while false gives
        // "returnElements=id-only". The id-only reply carries only identifiers, so the parsed
        // headers hold fewer fields.
        return header ? Constants141.RETURN_ELEMENTS_HEADER_ONLY : Constants141.RETURN_ELEMENTS_ID_ONLY;
    }

    @Override
    public List<AbstractLogHeader> parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();

        List<AbstractLogHeader> list = new ArrayList<AbstractLogHeader>();
        parse(xml, new LogListQuery.Parser(list));
        return list;
    }

}
