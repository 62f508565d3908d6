/*
 * Settings a Client and its connections read: state directory, program identity, credentials,
 * compression, timeouts and resend limits. Subclasses supply every abstract value, and sslContext
 * stays null unless it is overridden.
 */
package net.elsaza.liverig.client;

import java.io.IOException;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public abstract class Configuration {
    abstract public Path statePath() throws IOException;

    abstract public String program_name();

    abstract public String program_version();

    abstract public String instance();

    abstract public String password();

    abstract public boolean compression();

    abstract public long helloTimeout();

    abstract public long idleTimeout();

    abstract public long keepaliveTimeout();

    abstract public int resendRequestQueueCapacity();

    abstract public long resendRate();

    /**
     * For example, "generic_client" and "0.0.0" give "generic_client/0.0.0".
     */
    public String program_name_version() {
        return program_name() + '/' + program_version();
    }

    public SSLContext sslContext() {
        return null;
    }
}
