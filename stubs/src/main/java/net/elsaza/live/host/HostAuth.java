/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the logged user. The
 * web part sets the user of each request (Basic auth against the stored users); the LoggedUser
 * handed to plugins reads it, so it can be fetched once and kept.
 */
package net.elsaza.live.host;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.elsaza.live.Live;
import net.elsaza.live.LoggedUser;
import net.elsaza.live.PermissionDetails;
import net.elsaza.live.UserDef;
import net.elsaza.live.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostAuth implements Live.Auth {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostAuth.class);

    private final ThreadLocal<User> current = new ThreadLocal<>();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    private final LoggedUser loggedUser = new LoggedUser() {
        @Override
        public UserDef getUser() {
            User user = current.get();
            return user == null ? null : new UserDef() {
                @Override
                public Integer getId() {
                    return user.getId();
                }

                @Override
                public String getUsername() {
                    return user.getUsername();
                }

                @Override
                public String getDisplayName() {
                    return user.getDisplayName();
                }

                @Override
                public boolean isSuperuser() {
                    return user.isSuperuser();
                }
            };
        }

        @Override
        public boolean hasAnyOf(String... permissions) {
            return allows(current.get(), permissions);
        }

        @Override
        public boolean hasAnyOf(Integer perspectiveId, String... permissions) {
            return allows(current.get(), permissions);
        }
    };

    @Override
    public LoggedUser getLoggedUser() {
        return loggedUser;
    }

    @Override
    public void addPermission(PermissionDetails permission) {
        permissions.add(permission.name());
        LOGGER.debug("Permission {} added", permission.name());
    }

    User currentUser() {
        return current.get();
    }

    void setCurrentUser(User user) {
        if (user == null)
            current.remove();
        else
            current.set(user);
    }

    /**
     * A superuser, or a holder of ADMIN or of any of the permissions.
     */
    static boolean allows(User user, String... permissions) {
        if (user == null)
            return false;
        if (user.isSuperuser() || user.getPermissions().contains("ADMIN"))
            return true;
        return Arrays.stream(permissions).anyMatch(user.getPermissions()::contains);
    }
}
