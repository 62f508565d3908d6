package net.elsaza.liverig.plugin.talvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.elsaza.liverig.talvitro.TALVITROException;
import net.elsaza.liverig.talvitro.objects.ApiVers;

import org.junit.jupiter.api.Test;

/**
 * What the store reads from a WMLS_GetFromStore query: objects, uids, and the index range in the
 * log's units.
 */
class TALVITROQueryParserTest {

    @Test
    void readsTheIndexRangeInTheLogUnits() throws Exception {
        TALVITROQueryParser parser = new TALVITROQueryParser();
        parser.parseQuery("<logs xmlns=\"http://www.talvitro.org/schemas/1series\" version=\"1.4.1.1\">"
                + "<log uidWell=\"w\" uidWellbore=\"wb\" uid=\"l\"><startIndex uom=\"ft\">100</startIndex>"
                + "<endIndex>50</endIndex><startDateTimeIndex>2024-01-01T01:00:00+01:00</startDateTimeIndex>"
                + "<logData/></log></logs>");

        assertEquals("logs", parser.collection());
        assertEquals(ApiVers.TALVITRO_141, parser.apiVers());
        TALVITROQueryParser.TALVITROQuery query = parser.queries().get(0);
        assertEquals("log", query.getObject());
        assertEquals("wb", query.getUidWellbore());
        assertEquals(30.48, query.getStartDepth("m"), 1e-9);
        // an index without a unit is not converted
        assertNull(query.getEndDepth("m"));
        assertEquals(1704067200000L, query.getStartDateTimeTimestamp());
        assertNull(query.getEndDateTimeTimestamp());
        assertTrue(query.hasLogData());
    }

    @Test
    void rejectsAMalformedDateTime() throws Exception {
        TALVITROQueryParser parser = new TALVITROQueryParser();
        parser.parseQuery("<messages xmlns=\"http://www.talvitro.org/schemas/131\" version=\"1.3.1.1\">"
                + "<message uidWell=\"w\" uidWellbore=\"wb\"><endDateTimeIndex>yesterday</endDateTimeIndex></message></messages>");

        TALVITROQueryParser.TALVITROQuery query = parser.queries().get(0);
        TALVITROException e = assertThrows(TALVITROException.class, query::getEndDateTimeTimestamp);
        assertEquals(-202, e.getReturnValue());
    }
}
