/*
 * Holds a remote-control request as a short tag and up to 127 byte-array arguments. It converts to
 * and from a wire form of the tag, an argument count byte, then each argument as a four-byte
 * length followed by its bytes.
 */
package net.elsaza.liverig.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import net.elsaza.liverig.plugin.guava.base.Preconditions;

import org.jetbrains.annotations.NotNull;

public class RemoteControlData {
    private final short tag;
    private final byte[][] args;

    public RemoteControlData(short tag, @NotNull byte[][] args) {
        // The count is written as one signed byte, so 127 is the largest value that reads back
        // non-negative.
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
        // Two bytes of tag and one of count, then four bytes per argument plus its length; e.g.
        // arguments of 3 and 0 bytes give 3 + 7 + 4 = 14.
        return 3 + Arrays.stream(args).mapToInt(arg -> 4 + arg.length).sum();
    }

    @NotNull
    static RemoteControlData fromByteBuffer(@NotNull ByteBuffer buffer) {
        short tag = buffer.getShort();
        byte count = buffer.get();
        Preconditions.checkArgument(count >= 0, "Invalid argument count");
        byte[][] args = new byte[count][];
        for (int i = 0; i < args.length; i++) {
            int length = buffer.getInt();
            Preconditions.checkArgument(length >= 0, "Invalid argument length");
            // Checked before allocating, so a claimed length larger than the bytes left fails
            // without creating a large array.
            if (length > buffer.remaining()) throw new BufferUnderflowException();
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
        // deepEquals compares argument contents, not array identity.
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
