/*
 * Base type that holds only an immutable uuid, set once through the constructor.
 */
package net.elsaza.liverig.talvitro.objects;

public abstract class BasicObject {

    private final String uuid;

    public BasicObject(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

}
