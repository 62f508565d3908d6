/*
 * Adds row count, index curve, null marker and curve descriptions to the shared log-header fields.
 * All values are stored as given.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.List;
import java.util.Map;

public class LogHeader extends AbstractLogHeader {

    /**
     * Boxed so an unknown count stays null instead of 0.
     */
    private Integer dataRowCount;
    private String indexCurve;
    /**
     * The null marker is kept as a string, and no data value is compared with it here.
     */
    private String nullValue;
    /**
     * Each curve is an untyped map, so readers must cast keys and values themselves; the list is
     * stored by reference.
     */
    private List<Map<?, ?>> logCurveInfos;


    public Integer getDataRowCount() {
        return dataRowCount;
    }

    public void setDataRowCount(Integer dataRowCount) {
        this.dataRowCount = dataRowCount;
    }

    public String getIndexCurve() {
        return indexCurve;
    }

    public void setIndexCurve(String indexCurve) {
        this.indexCurve = indexCurve;
    }

    public String getNullValue() {
        return nullValue;
    }

    public void setNullValue(String nullValue) {
        this.nullValue = nullValue;
    }

    public List<Map<?, ?>> getLogCurveInfos() {
        return logCurveInfos;
    }

    public void setLogCurveInfos(List<Map<?, ?>> logCurveInfos) {
        this.logCurveInfos = logCurveInfos;
    }

}
