/*
 * Answers whether a user holds a permission and may see a perspective, caching each answer per
 * user, perspective and permission for a fixed time after it is computed, one minute by default. A
 * cache miss runs the check inside an entity transaction. Unknown users are denied, superusers and
 * holders of "ADMIN" pass, and anyone else needs the named permission followed by a UserVisibility
 * check when a perspective is given. Until an entry expires, later changes to users or
 * perspectives are not seen.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.elsaza.live.EntityContext;
import net.elsaza.live.model.Perspective;
import net.elsaza.live.model.User;
import net.elsaza.live.util.UserVisibility;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import org.jetbrains.annotations.Nullable;

/**
 * This class will check, with a cache, if a user can view a perspective
 * (see {@link UserVisibility}).
 */
public class CachedUserVisibility {
    private final EntityContext context;
    private final LoadingCache<UserPerspectiveIdPair, Boolean> userCanViewPerspective;

    public CachedUserVisibility(EntityContext context) {
        this(context, 1, TimeUnit.MINUTES);
    }

    public CachedUserVisibility(EntityContext context, long duration, TimeUnit unit) {
        this.context = context;
        // Entries expire a fixed time after they are computed, however often they are read, and
        // with no size limit one entry is kept for each distinct key until it expires.
        this.userCanViewPerspective = CacheBuilder.newBuilder()
                .expireAfterWrite(duration, unit)
                .build(CacheLoader.from(this::userCanViewPerspective));
    }

    /**
     * Checks if user {@code userId} has permission {@code permission} and if it can see a specific
     * {@code perspectiveId} (if specified).
     *
     * Superusers and users with the "ADMIN" permission can always view.
     * A null {@code perspectiveId} will ignore checking user perspective visibility.
     *
     * @param userId the user id {@link net.elsaza.live.model.User}
     * @param perspectiveId the perspective id {@link Perspective}
     * @param permission the permission string
     * @return true if the user can view that perspective
     */
    public boolean userCanViewPerspective(int userId, @Nullable Integer perspectiveId, @Nullable String permission) {
        // Guava's getUnchecked wraps any exception from the loader, such as a failing transaction,
        // in an unchecked exception instead of returning false.
        return userCanViewPerspective.getUnchecked(new UserPerspectiveIdPair(userId, perspectiveId, permission));
    }

    private boolean userCanViewPerspective(UserPerspectiveIdPair userPerspectiveIdPair) {
        return context.inTransaction(() -> {
            User user = context.get(User.class, userPerspectiveIdPair.getUserId());
            Integer id = userPerspectiveIdPair.getPerspectiveId();
            Perspective perspective = id != null ? context.get(Perspective.class, id) : null;
            String permission = userPerspectiveIdPair.getPermission();

            // An id with no matching user is denied, and that false answer is cached like any
            // other.
            if (user == null)
                return false;

            Set<String> permissions = user.getPermissions();

            // Superuser or "ADMIN" bypasses both the named permission and the perspective check.
            if (user.isSuperuser() || ((permissions != null) && permissions.contains("ADMIN")))
                return true;
            // Example: a user holding "VIEW", asked about "VIEW" with a null perspective, gets
            // true; with a perspective id, UserVisibility decides, and an id with no stored
            // perspective also gives true because the lookup leaves it null.
            if ((permissions != null) && permissions.contains(permission)) {
                if (perspective == null)
                    return true;
                else
                    return new UserVisibility(user).canView(perspective);
            }
            // Reached when the user has no permission set or lacks the named permission.
            return false;
        });
    }

    /**
     * Cache key; equals and hashCode cover all three fields, so the same user with a null
     * perspective and with perspective 5 are separate entries.
     */
    private static final class UserPerspectiveIdPair {
        private final Integer userId;
        private final Integer perspectiveId;
        @Nullable
        private final String permission;

        private UserPerspectiveIdPair(int userId, @Nullable Integer perspectiveId, @Nullable String permission) {
            this.userId = userId;
            this.perspectiveId = perspectiveId;
            this.permission = permission;
        }

        public int getUserId() {
            return userId;
        }

        @Nullable
        public Integer getPerspectiveId() {
            return perspectiveId;
        }

        @Nullable
        public String getPermission() {
            return permission;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserPerspectiveIdPair that = (UserPerspectiveIdPair) o;
            return Objects.equals(userId, that.userId) &&
                    Objects.equals(perspectiveId, that.perspectiveId) &&
                    Objects.equals(permission, that.permission);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userId, perspectiveId, permission);
        }
    }
}
