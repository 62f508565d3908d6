package net.elsaza.liverig.talvitro.server;

/**
 * One curve of a log; its mnemonic is the key it is stored under in the log's curve map.
 */
public class Curve {
    private String uid;
    private String unit;
    private String typeLogData;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTypeLogData() {
        return typeLogData;
    }

    public void setTypeLogData(String typeLogData) {
        this.typeLogData = typeLogData;
    }
}
