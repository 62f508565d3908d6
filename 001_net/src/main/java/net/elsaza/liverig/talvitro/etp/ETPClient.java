/*
 * Talks to an ETP server over WebSocket using the "energistics-tp" subprotocol. Each request is a
 * MessageHeader plus an Avro body, sent either as a Gson JSON array or as Avro binary. Replies are
 * reassembled by a partial binary handler and passed to the ETPMessageProcessor chosen for the
 * header; it returns records into a caller-owned list and also receives the CountDownLatch the
 * caller waits on. Some methods open a fresh connection per request and close it afterwards;
 * others reuse a session from connect or getSession, which closeSession ends. Only one request can
 * be pending per session.
 */
package net.elsaza.liverig.talvitro.etp;

import Energistics.Datatypes.ChannelData.ChannelMetadataRecord;
import Energistics.Datatypes.ChannelData.ChannelRangeInfo;
import Energistics.Datatypes.ChannelData.ChannelStreamingInfo;
import Energistics.Datatypes.MessageHeader;
import Energistics.Protocol.ChannelStreaming.ChannelData;
import Energistics.Protocol.ChannelStreaming.ChannelDescribe;
import Energistics.Protocol.ChannelStreaming.ChannelMetadata;
import Energistics.Protocol.ChannelStreaming.ChannelRangeRequest;
import Energistics.Protocol.ChannelStreaming.ChannelStreamingStart;
import Energistics.Protocol.ChannelStreaming.ChannelStreamingStop;
import Energistics.Protocol.ChannelStreaming.Start;
import Energistics.Protocol.Core.CloseSession;
import Energistics.Protocol.Core.OpenSession;
import Energistics.Protocol.Discovery.GetResources;
import Energistics.Protocol.Discovery.GetResourcesResponse;
import Energistics.Protocol.Store.GetObject;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import net.elsaza.liverig.talvitro.deserializers.GsonByteBufferTypeAdapter;
import net.elsaza.liverig.talvitro.deserializers.GsonCharSequenceTypeAdapter;
import net.elsaza.liverig.talvitro.etp.processor.ETPMessageProcessor;
import net.elsaza.liverig.talvitro.etp.processor.ETPMessageProcessorFactory;
import net.elsaza.liverig.talvitro.objects.LogIndex;
import net.elsaza.liverig.talvitro.objects.LogRange;

import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumWriter;
import org.apache.avro.specific.SpecificRecord;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.auth.Credentials;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ETP Client Java
 */
public class ETPClient {

    private final static Logger LOGGER = LoggerFactory.getLogger(ETPClient.class);

    private static final String SUBPROTOCOL = "energistics-tp";

    private final URI uri;

    private final String application;

    private final String version;

    private final String username;

    private final String password;

    /**
     * When true, requests go out as JSON text frames; otherwise header and body are Avro-encoded
     * into one binary frame.
     */
    private final boolean jsonEnconding;

    /**
     * Avro-generated records hold strings as CharSequence and bytes as ByteBuffer, so these
     * adapters let Gson write those fields in JSON mode.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(CharSequence.class, new GsonCharSequenceTypeAdapter())
            .registerTypeAdapter(ByteBuffer.class, new GsonByteBufferTypeAdapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .setPrettyPrinting()
            .create();

    private final ETPMessageFactory etpMessageFactory = new ETPMessageFactory();

    /**
     * Stores connection settings only; no connection is opened until connect, getSession or a
     * one-shot sendAndWait runs.
     */
    public ETPClient(URI uri, String application, String version, String username, String password, boolean jsonEnconding) {
        this.uri = uri;
        this.application = application;
        this.version = version;
        this.username = username;
        this.password = password;
        this.jsonEnconding = jsonEnconding;
    }

    /**
     * The assertion runs only when the JVM has assertions enabled, so otherwise a null or closed
     * session is returned unchanged.
     */
    public Session getSession() {
        Session etpSession = connect();
        assert etpSession != null && etpSession.isOpen();
        return etpSession;
    }

    /**
     * Opens a WebSocket for the shared-session methods and returns the session captured in onOpen.
     */
    public Session connect() {

        // The one-element array lets the anonymous Endpoint store the session from inside onOpen.
        final Session[] etpSession = new Session[1];

        try {
            // establish a websocket connection
            ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
                    .preferredSubprotocols(Arrays.asList(SUBPROTOCOL))
                    .build();

            // Create the client and connect it to the configured URI
            ClientManager client = ClientManager.createClient();
            // Tyrus uses this key to answer an HTTP authentication challenge during the WebSocket
            // upgrade, and logUpgrade makes it log the handshake.
            client.getProperties().put("org.glassfish.tyrus.client.http.auth.Credentials", new Credentials(username, password));
            client.getProperties().put("org.glassfish.tyrus.client.http.logUpgrade", true);
            client.getProperties().put("application", application);
            client.getProperties().put("applicationVersion", version);
            // A negative idle timeout means sessions from this client never time out for
            // inactivity, which lets one session serve many requests.
            client.setDefaultMaxSessionIdleTimeout(-1);
            client.connectToServer(new Endpoint() {
                @Override
                public void onError(javax.websocket.Session session, Throwable thr) {
                    LOGGER.error("[Session {}] Session has a error.", session.getId(), thr);
                }

                @Override
                public void onClose(Session session, CloseReason closeReason) {
                    LOGGER.debug("[Session {}] was closed: {}", session.getId(), closeReason);
                }


                @Override
                public void onOpen(javax.websocket.Session session, EndpointConfig config) {
                    assert session != null && session.isOpen();
                    LOGGER.debug("[Session {}] Session has been opened.", session.getId());
                    // The session returned by connect is the one stored here, not the value
                    // returned by connectToServer.
                    etpSession[0] = session;
                }
            }, cec, this.uri);

        } catch (Exception e) {
            // Connection failures, including handshake and authentication errors, reach the caller
            // as unchecked exceptions.
            throw new RuntimeException(e);
        }

        return etpSession != null && etpSession.length != 0 ? etpSession[0] : null;
    }

    private void closeWebSocketSession() {

    }

    /**
     * Closes only a session that is non-null and still open. An IOException on close is logged and
     * swallowed so it does not replace the caller's original exception.
     */
    private void closeQuietly(Session session) {
        if (session != null && session.isOpen()) {
            try {
                session.close();
            } catch (IOException e) {
                LOGGER.error("FAIL to close web socket", e);
            }
        }
    }

    /**
     * Partial web message handler.
     *
     */
    private MessageHandler configureMessageHanlder(StringBuilder logMessage, @NotNull ETPMessageProcessor etpMessageProcessor, CountDownLatch messageLatch, List<SpecificRecord> specificRecords, Session session) {
        // This buffer belongs to the handler and collects the fragments of one message; it is
        // reset after each complete message.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // MessageHandler.Partial delivers a binary message in fragments, with last set to true on
        // the final one.
        return new MessageHandler.Partial<ByteBuffer>() {
            @Override
            public void onMessage(ByteBuffer buffer, boolean last) {
                try {
                    // Fragments are appended in arrival order, and nothing is decoded until the
                    // last one arrives.
                    outputStream.write(buffer.array());


                    if (last) {
                        // The whole payload is appended as UTF-8 text for logging, even in binary
                        // mode. logMessage is never cleared, so it holds every message this
                        // handler has seen.
                        logMessage.append(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
                        LOGGER.debug("[Session {}] Received last message.", session.getId());
                        SpecificRecord specificRecord = processMessage(outputStream.toByteArray(), etpMessageProcessor, messageLatch);

                        // A null from the processor means the message produced no record, so
                        // nothing is added.
                        if (specificRecord != null)
                            specificRecords.add(specificRecord);

                        // Clearing the buffer keeps the next message from starting with this one's
                        // bytes.
                        outputStream.reset();
                    } else {
                        LOGGER.debug("[Session {}] Received partial message.", session.getId());
                    }
                } catch (Exception e) {
                    // Exceptions are logged, not rethrown; the latch is released so the waiting
                    // caller does not run until its timeout.
                    LOGGER.warn("[Session {}] Received message: {} ", session.getId(), logMessage);
                    LOGGER.error("[Session {}] FAIL:",session, e);
                    messageLatch.countDown();
                }
            }
        };
    }

    /**
     * The processor gets the latch as well as the bytes, so it decides whether and when a waiting
     * caller is released on success.
     */
    private SpecificRecord processMessage(byte[] bytes, ETPMessageProcessor etpMessageProcessor, CountDownLatch messageLatch) throws Exception {
        return etpMessageProcessor.process(messageLatch, bytes);
    }


    /**
     * Send/Recive message to ETP
     *
     * @param header MesageHeader
     */
    public <T extends SpecificRecord> List<SpecificRecord> sendAndWait(@NotNull MessageHeader header, @NotNull T body, Session session, List<SpecificRecord> specificRecords, CountDownLatch messageLatch) throws Exception {
        // This does not block: it returns right after sending. Replies are added to
        // specificRecords later on the WebSocket thread, so callers must await messageLatch before
        // reading the list.
        StringBuilder logMessage = new StringBuilder();
        ETPMessageProcessor etpMessageProcessor = ETPMessageProcessorFactory.getInstance(header);
        // javax.websocket allows only one binary handler per session, so the previous request's
        // handler is removed first; otherwise addMessageHandler throws IllegalStateException.
        session.getMessageHandlers().stream().forEach(messageHandler -> session.removeMessageHandler(messageHandler));
        session.addMessageHandler(configureMessageHanlder(logMessage, etpMessageProcessor, messageLatch, specificRecords, session));

        try {
            if (jsonEnconding) {
                // JSON mode sends a two-element array with the header first and the body second.
                String message = gson.toJson(Arrays.asList(header, body));
                LOGGER.debug("[Session {}] Sending message: {} ", session.getId(), message);
                session.getBasicRemote().sendText(message);
            } else {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(baos, null);

                    // header
                    SpecificDatumWriter headerWriter = new SpecificDatumWriter(header.getSchema());
                    // Header and body share one encoder, so they are written back to back into one
                    // buffer and sent as a single binary message.
                    headerWriter.write(header, encoder);
                    // body
                    SpecificDatumWriter bodyWriter = new SpecificDatumWriter(body.getSchema());
                    bodyWriter.write(body, encoder);
                    // The Avro binary encoder buffers its output, so without this flush baos could
                    // be missing trailing bytes.
                    encoder.flush();
                    byte[] data = baos.toByteArray();

                    session.getBasicRemote().sendBinary(ByteBuffer.wrap(data));
                }
            }
        } catch (Exception e) {
            // Send failures are wrapped and rethrown, and the session is left for the caller to
            // close.
            throw new RuntimeException(e);
        }

        return specificRecords;

    }

    /**
     * One-shot request: opens its own connection, sends, waits on the latch, closes the connection
     * and returns whatever records arrived by then. After a timeout that can be an empty list.
     */
    public <T extends SpecificRecord> List<SpecificRecord> sendAndWait(@NotNull MessageHeader header, @NotNull T body) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        StringBuilder logMessage = new StringBuilder();
        List<SpecificRecord> specificRecords = new ArrayList<>();

        // With a count of 1, a single countdown ends the wait, whether from the processor or from
        // the handler's error path.
        CountDownLatch messageLatch = new CountDownLatch(1);
        ETPMessageProcessor etpMessageProcessor = ETPMessageProcessorFactory.getInstance(header);
        final Session[] etpSession = new Session[1];

        try {
            // establish a websocket connection
            ClientEndpointConfig cec = ClientEndpointConfig.Builder.create()
                    .preferredSubprotocols(Arrays.asList(SUBPROTOCOL))
                    .build();

            // Create the client and connect it to the configured URI
            ClientManager client = ClientManager.createClient();
            client.getProperties().put("org.glassfish.tyrus.client.http.auth.Credentials", new Credentials(username, password));
            client.getProperties().put("org.glassfish.tyrus.client.http.logUpgrade", true);
            client.getProperties().put("application", application);
            client.getProperties().put("applicationVersion", version);
            // This connection keeps the container's default idle timeout and lives only for this
            // one request.
            client.connectToServer(new Endpoint() {
                @Override
                public void onError(javax.websocket.Session session, Throwable thr) {
                    LOGGER.error("[Session {}] Session has a error.", session.getId(), thr);
                }

                @Override
                public void onClose(Session session, CloseReason closeReason) {
                    LOGGER.debug("[Session {}] was closed: {}", session.getId(), closeReason);
                }


                @Override
                public void onOpen(javax.websocket.Session session, EndpointConfig config) {
                    assert session != null && session.isOpen();
                    LOGGER.debug("[Session {}] Session has been opened.", session.getId());
                    etpSession[0] = session;
                }
            }, cec, this.uri);


            // etpSession[0] was set by onOpen while connectToServer ran.
            sendAndWait(header, body, etpSession[0], specificRecords, messageLatch);
        } catch (Exception e) {
            // On a connect or send failure the connection is closed before rethrowing.
            closeQuietly(etpSession[0]);
            throw new RuntimeException(e);
        }

        try {
            // Waits up to the processor's timeout, or 10 seconds when no processor matched. The
            // false result of a timed-out await is ignored, and the records gathered so far are
            // returned.
            messageLatch.await(etpMessageProcessor != null ? etpMessageProcessor.getDefaultTimeout() : 10, TimeUnit.SECONDS);
            etpSession[0].close();
        } catch (InterruptedException | IOException e) {
            LOGGER.error("FAIL", e);
            closeQuietly(etpSession[0]);
        }

        return specificRecords;
    }


    public List<GetResourcesResponse> discoveryQuery(@NotNull Session session, String uri) {
        try {
            List<SpecificRecord> records = sendAndWait(etpMessageFactory.discoverMessage(), GetResources.newBuilder()
                    .setUri(uri)
                    .build());

            List<GetResourcesResponse> responses = new ArrayList<>();

            // Each record is cast; a record of another type raises ClassCastException, which the
            // catch wraps in a RuntimeException.
            for (SpecificRecord specificRecord : records) {
                responses.add((GetResourcesResponse) specificRecord);
            }

            return responses;
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a single GetResources request through the one-shot sendAndWait, so a new connection is
     * opened and closed for it.
     */
    public List<GetResourcesResponse> discoveryQuery(String uri) {
        try {

            LOGGER.debug("Discover query: {}", uri);

            List<SpecificRecord> records = sendAndWait(etpMessageFactory.discoverMessage(), GetResources.newBuilder()
                    .setUri(uri)
                    .build());

            List<GetResourcesResponse> responses = new ArrayList<>();

            for (SpecificRecord specificRecord : records) {
                responses.add((GetResourcesResponse) specificRecord);
            }

            return responses;
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public Energistics.Protocol.Store.Object getObjectQuery(String uri) {
        try {

            LOGGER.debug("getObject query: {}", uri);

            List<SpecificRecord> records = sendAndWait(etpMessageFactory.objectMessage(), GetObject.newBuilder()
                    .setUri(uri)
                    .build());

            List<Energistics.Protocol.Store.Object> responses = new ArrayList<>();

            // An empty list means no reply arrived before the timeout or the processor produced no
            // record. Otherwise only the first record is returned.
            if (records.isEmpty())
                return null;

            for (SpecificRecord specificRecord : records) {
                responses.add((Energistics.Protocol.Store.Object) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public ChannelMetadata channelDescribeQuery(List<String> uris) {
        try {

            LOGGER.debug("channelDescribe query: {}", uris);

            // The Avro builder takes a List of CharSequence, so each String is cast element by
            // element to fit the generic type.
            List<SpecificRecord> records = sendAndWait(etpMessageFactory.channelDescribeMessage(), ChannelDescribe.newBuilder()
                    .setUris(uris.stream().map(CharSequence.class::cast).collect(Collectors.toList()))
                    .build());

            List<ChannelMetadata> responses = new ArrayList<>();

            if (records.isEmpty())
                return null;

            for (SpecificRecord specificRecord : records) {
                responses.add((ChannelMetadata) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends CloseSession, waits up to 2 seconds, then closes the WebSocket in finally even if
     * sending threw.
     */
    public void closeSession(@NotNull Session session) {
        try {
            List<SpecificRecord> specificRecords = new ArrayList<>();
            CountDownLatch closeSessionCountDownLatch = new CountDownLatch(1);
            sendAndWait(etpMessageFactory.closeSessionMessage(), CloseSession.newBuilder()
                    .setReason("Session closed")
                    .build(), session, specificRecords, closeSessionCountDownLatch);
            // A timeout here is not treated as an error, because the socket is closed regardless.
            closeSessionCountDownLatch.await(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("FAIL to close etp session", e);
            throw new RuntimeException(e);
        } finally {
            if (session != null && session.isOpen()) {
                try {
                    session.close();
                } catch (IOException e) {
                    LOGGER.error("FAIL to close web socket", e);
                }
            }
        }
    }

    /**
     * Waits up to the processor's timeout, or 10 seconds when no processor matches the header;
     * returns null if no reply arrived.
     */
    public OpenSession requestSession(@NotNull Session session) {
        try {
            List<SpecificRecord> specificRecords = new ArrayList<>();
            CountDownLatch openSessionCountDownLatch = new CountDownLatch(1);
            MessageHeader requestSessionHeader = etpMessageFactory.requestSessionMessage();
            // The processor is looked up the same way sendAndWait does, so the wait below uses the
            // timeout that processor declares.
            ETPMessageProcessor etpMessageProcessor = ETPMessageProcessorFactory.getInstance(requestSessionHeader);
            sendAndWait(requestSessionHeader, etpMessageFactory.getRequestSession(application, version), session, specificRecords, openSessionCountDownLatch);
            openSessionCountDownLatch.await(etpMessageProcessor != null ? etpMessageProcessor.getDefaultTimeout() : 10, TimeUnit.SECONDS);
            List<OpenSession> responses = new ArrayList<>();

            if (specificRecords.isEmpty())
                return null;

            for (SpecificRecord specificRecord : specificRecords) {
                responses.add((OpenSession) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the caller's session and waits a fixed 60 seconds instead of the processor's timeout.
     * Returns the first Object record, or null if none arrived.
     */
    public Energistics.Protocol.Store.Object getObject(@NotNull Session session, @NotNull String uri) {
        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            List<SpecificRecord> specificRecords = new ArrayList<>();
            sendAndWait(etpMessageFactory.objectMessage(), GetObject.newBuilder()
                    .setUri(uri)
                    .build(), session, specificRecords, countDownLatch);
            countDownLatch.await(60, TimeUnit.SECONDS);
            List<Energistics.Protocol.Store.Object> responses = new ArrayList<>();

            if (specificRecords.isEmpty())
                return null;

            for (SpecificRecord specificRecord : specificRecords) {
                responses.add((Energistics.Protocol.Store.Object) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * There is no empty check, so this returns an empty list when nothing arrived within 60
     * seconds.
     */
    public List<GetResourcesResponse> discovery(@NotNull Session session, @NotNull String uri) {
        try {
            CountDownLatch countDownLatch = new CountDownLatch(1);
            List<SpecificRecord> specificRecords = new ArrayList<>();
            sendAndWait(etpMessageFactory.discoverMessage(), GetResources.newBuilder()
                    .setUri(uri)
                    .build(), session, specificRecords, countDownLatch);
            countDownLatch.await(60, TimeUnit.SECONDS);
            List<GetResourcesResponse> responses = new ArrayList<>();


            for (SpecificRecord specificRecord : specificRecords) {
                responses.add((GetResourcesResponse) specificRecord);
            }


            return responses;
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public void start(@NotNull Session session) {
        try {
            CountDownLatch startCountDownLatch = new CountDownLatch(1);
            List<SpecificRecord> specificRecords = new ArrayList<>();
            // The Start limits are fixed at maxDataItems 1000 and maxMessageRate 10000. Reply
            // records are collected but not returned; the method only waits up to 5 seconds.
            sendAndWait(etpMessageFactory.startMessage(), Start.newBuilder().setMaxDataItems(1000).setMaxMessageRate(10000).build(), session, specificRecords, startCountDownLatch);
            startCountDownLatch.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to 60 seconds and returns the first ChannelMetadata, or null if none arrived.
     */
    public ChannelMetadata describe(@NotNull Session session, List<String> uris) {
        try {
            CountDownLatch channelMetadataCountDownLatch = new CountDownLatch(1);
            List<SpecificRecord> specificRecords = new ArrayList<>();
            sendAndWait(etpMessageFactory.channelDescribeMessage(), ChannelDescribe.newBuilder()
                    .setUris(uris.stream().map(CharSequence.class::cast).collect(Collectors.toList()))
                    .build(), session, specificRecords, channelMetadataCountDownLatch);
            channelMetadataCountDownLatch.await(60, TimeUnit.SECONDS);
            List<ChannelMetadata> responses = new ArrayList<>();

            if (specificRecords.isEmpty())
                return null;

            for (SpecificRecord specificRecord : specificRecords) {
                responses.add((ChannelMetadata) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }


    public ChannelData startStreaming(@NotNull Session session, List<ChannelStreamingInfo> channelStreamingInfos) {
        try {
            CountDownLatch channelDataCountDownLatch = new CountDownLatch(1);
            // The list is synchronized because the handler thread can keep adding ChannelData
            // after the latch is released while this thread iterates.
            List<SpecificRecord> specificRecords = Collections.synchronizedList(new ArrayList<>());
            sendAndWait(etpMessageFactory.channelStreamingStartMessage(), ChannelStreamingStart.newBuilder()
                    .setChannels(channelStreamingInfos)
                    .build(), session, specificRecords, channelDataCountDownLatch);
            channelDataCountDownLatch.await(60, TimeUnit.SECONDS);

            List<ChannelData> responses = new ArrayList<>();

            if (specificRecords.isEmpty())
                return null;

            // Iterating a synchronizedList requires holding its lock by hand, since its own
            // methods lock only for each single call.
            synchronized (specificRecords) {
                for (SpecificRecord specificRecord : specificRecords) {
                    responses.add((ChannelData) specificRecord);
                }
            }

            // Only the first ChannelData is returned; later streaming messages still go into the
            // list but are not read here.
            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    public ChannelData requestRange(@NotNull Session session, @NotNull LogRange range, ChannelMetadata channelMetadata) {
        try {
            CountDownLatch channelDataCountDownLatch = new CountDownLatch(1);
            List<SpecificRecord> specificRecords = new ArrayList<>();

            // The range request covers every channel listed in the metadata.
            ChannelRangeInfo.Builder builder = ChannelRangeInfo.newBuilder()
                    .setChannelId(channelMetadata.getChannels()
                            .stream()
                            .map(ChannelMetadataRecord::getChannelId)
                            .collect(Collectors.toList()));

            // log index values are scaled by 10000 in the range request
            if (range instanceof LogIndex) {
                // Only a LogIndex range sets start and end, and any other LogRange is sent without
                // them. A null bound leaves that field unset. Example: start 1500 and end 1600 are
                // sent as 15000000 and 16000000.
                LogIndex logIndex = (LogIndex) range;
                if (logIndex.getStartIndex() != null)
                    builder.setStartIndex(logIndex.getStartIndex().longValue() * 10000);
                if (logIndex.getEndIndex() != null)
                    builder.setEndIndex(logIndex.getEndIndex().longValue() * 10000);
            }

            sendAndWait(etpMessageFactory.channelRangeRequestMessage(), ChannelRangeRequest.newBuilder()
                    .setChannelRanges(Arrays.asList(builder.build()))
                    .build(), session, specificRecords, channelDataCountDownLatch);
            channelDataCountDownLatch.await(60, TimeUnit.SECONDS);

            List<ChannelData> responses = new ArrayList<>();

            if (specificRecords.isEmpty())
                return null;

            for (SpecificRecord specificRecord : specificRecords) {
                responses.add((ChannelData) specificRecord);
            }

            return responses.get(0);
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends ChannelStreamingStop for the given channel ids on the caller's session.
     */
    public void stop(@NotNull Session session, List<Long> channels) {
        try {
            CountDownLatch stopCountDownLatch = new CountDownLatch(1);

            List<SpecificRecord> specificRecords = new ArrayList<>();
            sendAndWait(etpMessageFactory.channelStreamingStopMessage(), ChannelStreamingStop.newBuilder()
                    .setChannels(channels)
                    .build(), session, specificRecords, stopCountDownLatch);
            // The latch is counted down right after sending and never awaited, so stop returns
            // without waiting for a reply.
            stopCountDownLatch.countDown();
        } catch (Exception e) {
            LOGGER.error("FAIL", e);
            throw new RuntimeException(e);
        }

    }

}
