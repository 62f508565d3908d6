package net.elsaza.liverig.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;

/**
 * Precondition checks and byte buffer helpers shared by the protocol layers.
 */
public class Util
{
    private Util()
    {
    }

    public static void checkState(boolean expression)
    {
        if (!expression)
            throw new IllegalStateException();
    }

    public static void checkState(boolean expression, String message)
    {
        if (!expression)
            throw new IllegalStateException(message);
    }

    public static void checkArgument(boolean expression)
    {
        if (!expression)
            throw new IllegalArgumentException();
    }

    public static void checkArgument(boolean expression, String message)
    {
        if (!expression)
            throw new IllegalArgumentException(message);
    }

    /**
     * Copies as many bytes as both buffers allow, advancing both.
     */
    public static void byteBufferCopyAvailable(ByteBuffer src, ByteBuffer dst)
    {
        int length = Math.min(src.remaining(), dst.remaining());
        ByteBuffer slice = src.slice();
        slice.limit(length);
        dst.put(slice);
        src.position(src.position() + length);
    }

    /**
     * The remaining bytes as UTF-8 text; the buffer is not advanced.
     */
    public static String byteBufferString(ByteBuffer buffer)
    {
        return StandardCharsets.UTF_8.decode(buffer.slice()).toString();
    }

    /**
     * The remaining bytes as a stream; the buffer is not advanced.
     */
    public static InputStream byteBufferInputStream(ByteBuffer buffer)
    {
        ByteBuffer slice = buffer.slice();
        byte[] bytes = new byte[slice.remaining()];
        slice.get(bytes);
        return new ByteArrayInputStream(bytes);
    }

    public static Reader byteBufferReader(ByteBuffer buffer)
    {
        return new InputStreamReader(byteBufferInputStream(buffer), StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 of the certificate's encoded public key, as colon separated hex bytes.
     */
    public static String publicKeyFingerprint(Certificate certificate)
    {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
