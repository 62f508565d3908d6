package net.elsaza.liverig.talvitro.server;

import java.util.Map;

/**
 * A log as the server describes it, under the wellbore given at construction. The curve map is
 * keyed by mnemonic, and its iteration order is the column order the server writes.
 * Subclasses may carry the data source's own settings along with the log.
 */
public class Log {
    private final Wellbore wellbore;
    private String uid;
    private String name;
    private String indexType;
    private String indexCurve;
    private Map<String, Curve> curves;

    public Log(Wellbore wellbore) {
        this.wellbore = wellbore;
    }

    public Wellbore getWellbore() {
        return wellbore;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIndexType() {
        return indexType;
    }

    public void setIndexType(String indexType) {
        this.indexType = indexType;
    }

    public String getIndexCurve() {
        return indexCurve;
    }

    public void setIndexCurve(String indexCurve) {
        this.indexCurve = indexCurve;
    }

    public Map<String, Curve> getCurves() {
        return curves;
    }

    public void setCurves(Map<String, Curve> curves) {
        this.curves = curves;
    }
}
