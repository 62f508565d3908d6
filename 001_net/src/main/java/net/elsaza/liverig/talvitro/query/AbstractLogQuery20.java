package net.elsaza.liverig.talvitro.query;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.elsaza.liverig.talvitro.etp.EML;
import net.elsaza.liverig.talvitro.objects.LogRange;

/**
 * ETP / TALVITRO 2.0 log query. The query is the EML URI of the log, and range is exposed to
 * subclasses.
 */
abstract class AbstractLogQuery20 extends AbstractQuery20 {
    private final String uidWell;
    private final String uidWellbore;
    private final String uid;
    protected final LogRange range;

    AbstractLogQuery20(String uidWell, String uidWellbore, String uid, LogRange range) {
        this.uidWell = uidWell;
        this.uidWellbore = uidWellbore;
        this.uid = uid;
        this.range = range;
    }

    @Override
    public String type() {
        return "log";
    }

    @Override
    public String query() {
        // Produces a Well/Wellbore/Log path URI; this replaces the XML template used by the 1.x
        // queries.
        return new EML.Builder()
            .addPath("Well", uidWell).addPath("Wellbore", uidWellbore)
            .addPath("Log", uid)
            .build().getURI();
    }

    // The query is expressed as a URI; no XML body is written
    @Override
    void query(XMLStreamWriter writer) throws XMLStreamException {
    }
}
