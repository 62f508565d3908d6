/*
 * Value key for a remote control request, built from six strings. Equality and hashing cover every
 * field, including id, while the TALVITRO remote call sends only qualifier, instance, sourceName,
 * rigName and level. Two keys that differ only in id are therefore separate in-flight requests and
 * separate cache entries. isValid requires only id, sourceName and rigName to be non-empty.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies a remote control request by all six fields; the TALVITRO service uses it both as the
 * in-flight map key and as the cache key.
 */
public class RemoteControlRequestId {
    @NotNull
    public final String id;
    @NotNull
    public final String qualifier;
    @NotNull
    public final String instance;
    @NotNull
    public final String sourceName;
    @NotNull
    public final String rigName;
    @NotNull
    public final String level;

    public RemoteControlRequestId(@NotNull String id, @NotNull String qualifier, @NotNull String instance, @NotNull String sourceName,  @NotNull String rigName, @NotNull String level) {
        this.id = id;
        this.qualifier = qualifier;
        this.instance = instance;
        this.sourceName = sourceName;
        this.rigName = rigName;
        this.level = level;
    }

    @Override
    public String toString() {
        return "Key{" +
                "id='" + id + '\'' +
                ", qualifier='" + qualifier + '\'' +
                ", instance='" + instance + '\'' +
                ", sourceName='" + sourceName + '\'' +
                ", rigName='" + rigName + '\'' +
                ", level='" + level + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        RemoteControlRequestId key = (RemoteControlRequestId) o;
        return Objects.equals(id, key.id) &&
                Objects.equals(qualifier, key.qualifier) &&
                Objects.equals(instance, key.instance) &&
                Objects.equals(sourceName, key.sourceName) &&
                Objects.equals(rigName, key.rigName) &&
                Objects.equals(level, key.level);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, keeping equal keys in the same map
        // bucket.
        return Objects.hash(id, qualifier, instance, sourceName, rigName, level);
    }

    public boolean isValid() {
        // Qualifier, instance and level may be empty and still pass. All fields are expected
        // non-null; a null one would make isEmpty throw.
        return !id.isEmpty() && !sourceName.isEmpty() && !rigName.isEmpty();
    }
}
