package net.elsaza.liverig.talvitro.server;

/**
 * A well as the server lists it: uid and name.
 */
public class Well {
    private String uid;
    private String name;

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
