/*
 * Builds the SOAP store client that sends data to a remote store, using the endpoint, timeouts and
 * optional credentials from the extension config. The client capabilities document is loaded once
 * when the class is loaded and is attached to the port client. updateInStore is the only operation
 * offered, and it always sends empty options.
 */
package net.elsaza.liverig.plugin.talvitro;

import com.google.common.base.Strings;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.talvitro.StoreSoapPortBuilder;
import net.elsaza.liverig.talvitro.StoreSoapPortClient;
import net.elsaza.liverig.talvitro.TALVITROException;

class TALVITROSoapClient {

    private static final String CAPABILITIES;

    static {
        // The resource is looked up relative to this class's package; an IOException while reading
        // it becomes ExceptionInInitializerError, which leaves the class unusable.
        try(Reader reader = new InputStreamReader(TALVITROSoapClient.class.getResourceAsStream("capClient.xml"), StandardCharsets.UTF_8)) {
            // Removes whitespace between adjacent tags, e.g. "<a>\n  <b/>" becomes "<a><b/>",
            // while text inside elements is kept.
            CAPABILITIES = CharStreams.toString(reader).trim().replaceAll(">\\s+<", "><");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final StoreSoapPortClient client;

    public TALVITROSoapClient(TALVITROExtensionConfig config) {
        StoreSoapPortBuilder builder = new StoreSoapPortBuilder()
                .endpointAddress(config.endpoint())
                .connectTimeout(config.sender_connect_timeout())
                .requestTimeout(config.sender_request_timeout()
                );
        builder = maybeAuthenticate(builder, config);
        // The port is created only after authentication has been applied, so the credentials are
        // part of the built port.
        this.client = new StoreSoapPortClient(builder.getPort(), CAPABILITIES);
    }

    private static StoreSoapPortBuilder maybeAuthenticate(StoreSoapPortBuilder builder, TALVITROExtensionConfig config) {
        String username = config.sender_username();
        String password = config.sender_password();
        // A null or empty username skips authentication entirely; with a username but a null
        // password, an empty password is sent.
        if (Strings.isNullOrEmpty(username)) {
            return builder;
        }
        return builder.authentication(username, Strings.nullToEmpty(password));
    }

    public void updateInStore(String type, String xml) throws TALVITROException {
        // Options are always sent as an empty string; failures from the store reach the caller as
        // TALVITROException.
        client.updateInStore(type, xml, "");
    }

}
