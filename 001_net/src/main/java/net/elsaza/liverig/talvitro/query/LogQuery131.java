/*
 * Runs a 1.3.1 log query that always asks for the full header and parses the reply into a LogData
 * through the shared log parser, optionally keeping the raw XML.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.HeaderElements;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * TALVITRO 1.3.1 log query; the full header is always requested and data only when logData is set.
 */
class LogQuery131 extends AbstractLogQuery131 implements LogQuery {

    private final boolean raw;

    LogQuery131(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
                LogRange range, boolean logData, boolean raw) {
        super(uidWell, uidWellbore, uid, filters, range, HeaderElements.FULL, logData);
        this.raw = raw;
    }

    @Override
    public String options() {
        return "returnElements=requested";
    }


    @Override
    public LogData parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();
        LogData log = new LogData();
        // Creating the list here is what makes the parser add one row per event; without it only
        // the header is filled.
        if (hasLogData())
            log.setData(new ArrayList<>());
        parse(xml, new Parser(log));
        // The raw XML is attached only on request, while the raw result is kept in every case.
        if (raw) log.setRaw(xml);
        log.setRawResult(result.getResult());
        return log;
    }
}
