/*
 * A tagged list of byte-array arguments sent as a remote-control message. Its wire form is a
 * 2-byte tag, a 1-byte argument count, then for each argument a 4-byte length and the bytes, in
 * the buffer's byte order. size() gives the exact encoded length, so a sender can allocate first
 * and then let toByteBuffer fill the buffer.
 */
package net.elsaza.liverig.protocol;

import com.google.common.base.Preconditions;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RemoteControlData {
    private final short tag;
    private final byte[][] args;

    public RemoteControlData(short tag, @NotNull byte[][] args) {
        // At most 127 arguments, because the count is written as a signed byte; 128 would be read
        // back as -128 and rejected.
        Preconditions.checkArgument(args.length <= 127);
        Preconditions.checkArgument(Arrays.stream(args).noneMatch(Objects::isNull));
        this.tag = tag;
        this.args = args;
    }

    public short getTag() {
        return tag;
    }

    public byte[][] getArgs() {
        return args;
    }

    public int size() {
        // Example: arguments of 5 and 0 bytes give 3 + (4+5) + (4+0) = 16.
        return 3 + Arrays.stream(args).mapToInt(a -> 4 + a.length).sum();
    }

    @NotNull
    static RemoteControlData fromByteBuffer(@NotNull ByteBuffer buffer) {
        final short tag = buffer.getShort();
        final byte count = buffer.get();
        Preconditions.checkArgument(count >= 0, "Negative argument count %s", count);
        final byte[][] args = new byte[count][];
        for (int i = 0; i < args.length; i++) {
            final int length = buffer.getInt();
            Preconditions.checkArgument(length >= 0, "Negative argument length %s", length);
            // Checked before allocating, so a corrupt length cannot allocate more than the bytes
            // actually present.
            if (length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            args[i] = new byte[length];
            buffer.get(args[i]);
        }
        return new RemoteControlData(tag, args);
    }

    void toByteBuffer(@NotNull ByteBuffer buffer) {
        buffer.putShort(tag);
        buffer.put((byte) args.length);
        for (byte[] arg : args) {
            buffer.putInt(arg.length);
            buffer.put(arg);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteControlData that = (RemoteControlData) o;
        // Arrays are compared by content, which matches deepHashCode below.
        return tag == that.tag &&
                Arrays.deepEquals(args, that.args);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(tag);
        result = 31 * result + Arrays.deepHashCode(args);
        return result;
    }
}
