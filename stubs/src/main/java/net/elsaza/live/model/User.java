/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a user of the host,
 * held in the entity store. The host checks Basic auth against these rows.
 */
package net.elsaza.live.model;

import java.util.HashSet;
import java.util.Set;

public class User {
    private Integer id;
    private String username;
    private String password;
    private String name;
    private String email;
    private boolean enabled = true;
    private boolean superuser;
    private Set<String> permissions = new HashSet<>();

    public User(Integer id, String username, String password, boolean superuser) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.name = username;
        this.superuser = superuser;
    }

    public Integer getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name != null ? name : username;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSuperuser() {
        return superuser;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
