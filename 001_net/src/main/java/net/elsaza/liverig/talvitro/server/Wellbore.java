package net.elsaza.liverig.talvitro.server;

/**
 * A wellbore as the server lists it: uid and name, under the well given at construction.
 */
public class Wellbore {
    private final Well well;
    private String uid;
    private String name;

    public Wellbore(Well well) {
        this.well = well;
    }

    public Well getWell() {
        return well;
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
}
