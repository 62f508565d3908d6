/*
 * Sends XML updates to a remote TALVITRO store over SOAP. The constructor configures the port from
 * the extension config's endpoint, timeouts and optional credentials. It then wraps the port with
 * client capabilities that are read once from capClient.xml.
 */
package net.elsaza.liverig.plugin.talvitro;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.elsaza.liverig.plugin.guava.base.Strings;
import net.elsaza.liverig.plugin.guava.io.CharStreams;
import net.elsaza.liverig.talvitro.StoreSoapPortBuilder;
import net.elsaza.liverig.talvitro.StoreSoapPortClient;
import net.elsaza.liverig.talvitro.TALVITROException;

class TALVITROSoapClient {
    private static final String CAPABILITIES;

    static {
        try (Reader reader = new InputStreamReader(
                TALVITROSoapClient.class.getResourceAsStream("capClient.xml"),
                StandardCharsets.UTF_8
        )) {
            // Removes whitespace between tags, so "<a>\n  <b/>" becomes "<a><b/>". A read failure
            // stops class loading with ExceptionInInitializerError.
            CAPABILITIES = CharStreams.toString(reader).trim()
                    .replaceAll(">\\s+<", "><");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final StoreSoapPortClient client;

    public TALVITROSoapClient(TALVITROExtensionConfig config) {
        StoreSoapPortBuilder builder = new StoreSoapPortBuilder()
                .endpointAddress(config.endpoint())
                .connectTimeout(config.sender_connect_timeout())
                .requestTimeout(config.sender_request_timeout());
        builder = maybeAuthenticate(builder, config);
        this.client = new StoreSoapPortClient(builder.getPort(), CAPABILITIES);
    }

    private static StoreSoapPortBuilder maybeAuthenticate(StoreSoapPortBuilder builder, TALVITROExtensionConfig config) {
        String username = config.sender_username();
        String password = config.sender_password();
        // Authentication is added only when a username is set, and a null password is sent as an
        // empty string.
        if (Strings.isNullOrEmpty(username))
            return builder;
        return builder.authentication(username, Strings.nullToEmpty(password));
    }

    public void updateInStore(String type, String xml) throws TALVITROException {
        // The options argument is always passed as an empty string.
        client.updateInStore(type, xml, "");
    }
}
