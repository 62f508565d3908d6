/*
 * Runs a 1.4.1 log query whose logData flag picks both the returnElements option sent and whether
 * the parsed LogData collects data rows.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.TalvitroFilters;
import net.elsaza.liverig.talvitro.objects.LogData;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * TALVITRO 1.4.1 log query; the logData flag chooses between full and header-only responses.
 */
class LogQuery141 extends AbstractLogQuery141 implements LogQuery {

    private final boolean raw;
    private final boolean logData;

    LogQuery141(String uidWell, String uidWellbore, String uid, TalvitroFilters filters,
                LogRange range, boolean logData, boolean raw) {
        super(uidWell, uidWellbore, uid, filters, range);
        this.logData = logData;
        this.raw = raw;
    }

    @Override
    public String options() {
        // With logData off only the header is asked for, which matches parse leaving the data list
        // null.
        return logData ? "returnElements=all" : "returnElements=header-only";
    }

    @Override
    public LogData parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();
        LogData log = new LogData();
        if (logData)
            log.setData(new ArrayList<>());
        parse(xml, new Parser(log));
        // The raw XML is stored only when raw is set; the raw result is always kept.
        if (raw) log.setRaw(xml);
        log.setRawResult(result.getResult());
        return log;
    }
}
