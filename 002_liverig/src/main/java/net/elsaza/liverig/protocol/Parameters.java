/*
 * Plain mutable settings holder with public fields and no validation; only queueCapacity has a
 * non-zero default, 16, and the rest start at Java defaults (null, 0, false).
 */
package net.elsaza.liverig.protocol;

import javax.net.ssl.SSLContext;

public class Parameters {
    public static final int DEFAULT_QUEUE_CAPACITY = 16;

    public String version;
    public String username;
    public String password;
    public int epoch;
    public boolean zlib;
    public boolean primary;
    public int queueCapacity = DEFAULT_QUEUE_CAPACITY;
    public long resendThrottleRate;
    public long remoteControlThrottleRate;
    public SSLContext sslContext;
}
