/*
 * Decides how a raw connection channel is wrapped for TLS. With no SSL context in the parameters,
 * the channel is returned as is; otherwise SOURCE mode becomes a TLS client and SINK mode a TLS
 * server. Both wrappers register logSessionInit, so each session initialization is logged.
 */
package net.elsaza.liverig.protocol;

import java.nio.channels.ByteChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import tlschannel.ClientTlsChannel;
import tlschannel.ServerTlsChannel;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TlsChannelFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TlsChannelFactory.class);

    @NotNull
    ByteChannel wrap(@NotNull ByteChannel byteChannel,
                     @NotNull ProtocolController.Mode mode,
                     @NotNull Parameters parameters) {
        // A null SSL context is the only check that turns TLS off.
        final SSLContext sslContext = parameters.sslContext;
        if (sslContext == null) {
            return byteChannel;
        }

        switch (mode) {
            case SOURCE:
                return wrapClient(byteChannel, sslContext);
            case SINK:
                return wrapServer(byteChannel, sslContext);
            // Reached only for a mode other than SOURCE or SINK.
            default:
                throw new IllegalArgumentException();
        }
    }

    private static ByteChannel wrapClient(@NotNull ByteChannel byteChannel, @NotNull SSLContext sslContext) {
        return ClientTlsChannel.newBuilder(byteChannel, sslContext)
                               .withSessionInitCallback(TlsChannelFactory::logSessionInit)
                               .build();
    }

    private static ByteChannel wrapServer(@NotNull ByteChannel byteChannel, @NotNull SSLContext sslContext) {
        return ServerTlsChannel.newBuilder(byteChannel, sslContext)
                               .withSessionInitCallback(TlsChannelFactory::logSessionInit)
                               .build();
    }

    /**
     * Logs the negotiated protocol, the cipher suite, and the peer host and port at info level.
     */
    private static void logSessionInit(SSLSession session) {
        LOGGER.info("SSL session {} {} {} {}",
                    session.getProtocol(),
                    session.getCipherSuite(),
                    session.getPeerHost(),
                    session.getPeerPort());
    }
}
