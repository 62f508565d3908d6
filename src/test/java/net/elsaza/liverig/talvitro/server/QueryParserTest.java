package net.elsaza.liverig.talvitro.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elsaza.liverig.talvitro.objects.ApiVers;

import org.junit.jupiter.api.Test;

class QueryParserTest {

    @Test
    void parsesLogQuery() throws Exception {
        QueryParser parser = new QueryParser();
        parser.parse("<logs xmlns=\"http://www.talvitro.org/schemas/1series\" version=\"1.4.1.1\">"
                + "<log uidWell=\"w1\" uidWellbore=\"wb1\" uid=\"log1\">"
                + "<nameWell/><indexType>measured depth</indexType>"
                + "<startIndex uom=\"m\">100</startIndex><endIndex uom=\"m\">200.5</endIndex>"
                + "<logCurveInfo uid=\"\"><mnemonic/><unit/></logCurveInfo>"
                + "</log></logs>");

        assertEquals("logs", parser.collection());
        assertEquals(ApiVers.TALVITRO_141, parser.apiVers());
        assertEquals(1, parser.queries().size());
        QueryParser.Query query = parser.queries().get(0);
        assertEquals("log", query.getObject());
        assertEquals("w1", query.getUidWell());
        assertEquals("wb1", query.getUidWellbore());
        assertEquals("log1", query.getUid());
        assertEquals(Set.of("nameWell", "indexType", "startIndex", "endIndex", "logCurveInfo"), query.getRequested());
        assertEquals(Set.of("mnemonic", "unit"), query.getLogCurveInfoRequested());
        assertEquals("measured depth", query.getIndexType());
        assertEquals("100", query.getStartIndex());
        assertEquals("m", query.getStartIndexUom());
        assertEquals("200.5", query.getEndIndex());
        assertNull(query.getData());
    }

    @Test
    void parsesUpdateDocument() throws Exception {
        QueryParser parser = new QueryParser();
        parser.parse("<logs xmlns=\"http://www.talvitro.org/schemas/131\" version=\"1.3.1.1\">"
                + "<log uidWell=\"w1\" uidWellbore=\"wb1\" uid=\"log1\">"
                + "<logCurveInfo uid=\"DEPTH\"><mnemonic>DEPTH</mnemonic><unit>m</unit><columnIndex>1</columnIndex></logCurveInfo>"
                + "<logCurveInfo uid=\"GR\"><mnemonic>GR</mnemonic><unit>gAPI</unit><columnIndex>2</columnIndex></logCurveInfo>"
                + "<logData><data>100,50</data><data>101,&#x35;1</data></logData>"
                + "</log></logs>");

        QueryParser.Query query = parser.queries().get(0);
        assertEquals(ApiVers.TALVITRO_131, query.getApiVers());
        assertEquals(Map.of("DEPTH", "m", "GR", "gAPI"), query.getUnits());
        assertEquals(Map.of("DEPTH", "1", "GR", "2"), query.getColumns());
        assertEquals(List.of("100,50", "101,51"), query.getData());
    }

    /**
     * An indexType outside any object is not a query field: it must open no text buffer, which
     * would otherwise swallow the closing of the next logCurveInfo.
     */
    @Test
    void ignoresIndexTypeOutsideObject() throws Exception {
        QueryParser parser = new QueryParser();
        parser.parse("<logs xmlns=\"http://www.talvitro.org/schemas/1series\" version=\"1.4.1.1\">"
                + "<indexType>date time</indexType>"
                + "<log uidWell=\"w1\" uidWellbore=\"wb1\" uid=\"log1\"><logCurveInfo uid=\"GR\"/>"
                + "<logData><mnemonicList>GR</mnemonicList><unitList>gAPI</unitList><data>50</data></logData>"
                + "</log></logs>");

        QueryParser.Query query = parser.queries().get(0);
        assertTrue(query.getLogCurveInfoRequested().isEmpty(), query.getLogCurveInfoRequested().toString());
        assertNull(query.getIndexType());
        assertEquals("GR", query.getMnemonicList());
        assertEquals(List.of("50"), query.getData());
    }
}
