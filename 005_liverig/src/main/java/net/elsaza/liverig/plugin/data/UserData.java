package net.elsaza.liverig.plugin.data;

/**
 * The author of a change as sent to clients: id, display name and whether the user is a superuser.
 */
public class UserData {
    private final int id;
    private final String displayName;
    private final boolean superuser;

    public UserData(int id, String displayName, boolean superuser) {
        this.id = id;
        this.displayName = displayName;
        this.superuser = superuser;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSuperuser() {
        return superuser;
    }
}
