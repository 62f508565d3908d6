/*
 * Lists the log headers of one wellbore under TALVITRO 1.3.1. It reuses the 1.3.1 log query with
 * nulls and false for the per-log arguments, requests only the elements in the template, and
 * parses the reply with the shared LogListQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.AbstractLogHeader;

class LogListQuery131 extends AbstractLogQuery131 implements LogListQuery {

    LogListQuery131(String uidWell, String uidWellbore, TalvitroFilters filters, HeaderElements header) {
        // The nulls and false fill the log-specific arguments, so the template lists logs instead
        // of fetching one log's data.
        super(uidWell, uidWellbore, null, filters, null, header, false);
    }

    @Override
    public String options() {
        return Constants.RETURN_ELEMENTS_REQUESTED;
    }

    @Override
    public List<AbstractLogHeader> parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();

        // A new list per call, so repeated parses do not accumulate results.
        List<AbstractLogHeader> list = new ArrayList<AbstractLogHeader>();
        parse(xml, new LogListQuery.Parser(list));
        return list;
    }

}
