/*
 * Immutable pairing of a timestamp with a TALVITRO tree held as a plain Object. The TALVITRO
 * service stores a String array there, so equality and hashing compare by array contents.
 */
package net.elsaza.liverig.plugin.collectors;

import java.util.Arrays;
import java.util.Objects;

public class TALVITROTreeWithTimestamp {
    private final long timestamp;
    private final Object talvitroTree;

    public TALVITROTreeWithTimestamp(long timestamp, Object talvitroTree) {
        this.timestamp = timestamp;
        this.talvitroTree = talvitroTree;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getTalvitroTree() {
        return talvitroTree;
    }

    @Override
    public String toString() {
        return "TALVITROTreeWithTimestamp{" +
                "timestamp=" + timestamp +
                ", talvitroTree=" + talvitroTree +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TALVITROTreeWithTimestamp that = (TALVITROTreeWithTimestamp) o;
        // deepEquals compares arrays element by element, so two trees holding equal String arrays
        // with the same timestamp are equal even when they are different array objects.
        return timestamp == that.timestamp && Objects.deepEquals(talvitroTree, that.talvitroTree);
    }

    @Override
    public int hashCode() {
        // deepHashCode hashes arrays by content, matching deepEquals in equals.
        return Arrays.deepHashCode(new Object[]{timestamp, talvitroTree});
    }
}
