/*
 * Runs the collector client's Main against an in-process Server on a loopback port and checks both
 * what reaches the server and what the client leaves on disk. RecordingPeer is the peer the server
 * hands out for user "rig1": it records the headers of each event, acknowledges it, and can ask
 * for a range again when a connection opens. The first test checks a normal run; the second runs
 * once with a wrong password, then again with the right one while asking for the first run's
 * events, and checks that they are resent.
 */
package net.elsaza.liverig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.elsaza.liverig.eventlog.EventLogReader;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.protocol.Timestamp;
import net.elsaza.liverig.server.Configuration;
import net.elsaza.liverig.server.Connection;
import net.elsaza.liverig.server.Peer;
import net.elsaza.liverig.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector client program against the receiving server on loopback.
 */
class CollectorClientTest {

    /** A peer that ACKs every event; when given a range, it asks for it again on connect. */
    static class RecordingPeer implements Peer {
        /**
         * Compared with the password the client presents, in authenticate.
         */
        final String password;
        /**
         * Each entry is the sequence number, a space, and the event headers decoded as UTF-8; the
         * list types let the test thread read what the callbacks wrote.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        final List<String> resent = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        final AtomicBoolean connected = new AtomicBoolean();
        /**
         * When set before the server starts, connected sends a resend request for this range on
         * every connection.
         */
        SequenceNumberRange missed;

        RecordingPeer(String password) {
            this.password = password;
        }

        public boolean authenticate(String password, SocketAddress remoteAddress) {
            return this.password.equals(password);
        }

        public void connected(Connection connection) {
            connected.set(true);
            try {
                // Null in the first test, so no resend request is sent there.
                if (missed != null)
                    connection.sendResendRequest(missed);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void disconnected(Connection connection) {
        }

        public void eventReceived(Connection connection, SequenceNumber sequenceNumber, Timestamp timestamp, ByteBuffer headers, ByteBuffer payload, boolean resent) {
            // Decoded as text so the assertions can search the headers for JSON fields such as
            // source_kind and instance.
            String meta = StandardCharsets.UTF_8.decode(headers).toString();
            try {
                (resent ? this.resent : received).add(sequenceNumber + " " + meta);
                // Every event, resent or not, is acknowledged; the first test expects files under
                // storage/ack afterwards.
                connection.sendAck(sequenceNumber);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void resentLastReceived(Connection connection, SequenceNumberRange range, SequenceNumber last) {
        }

        public void echoReceived(Connection connection, Timestamp requestTimestamp, Timestamp responseTimestamp, ByteBuffer data) {
        }

        public void errorReceived(Connection connection, String reason) {
            errors.add(reason);
        }

        public void remoteControlSuccessReceived(Connection connection, Timestamp timestamp, RemoteControlData data) {
        }

        public void remoteControlFailureReceived(Connection connection, Timestamp timestamp, RemoteControlData data) {
        }

        public long idleTimeout() {
            return 5000;
        }

        public long keepaliveTimeout() {
            return 1000;
        }
    }

    static Server startServer(int port, RecordingPeer peer) throws Exception {
        Configuration configuration = new Configuration() {
            public String program_name() {
                return "test_server";
            }

            public String program_version() {
                return "0";
            }

            public boolean compression() {
                return true;
            }

            // Only user "rig1" gets the recording peer; any other name gets null.
            public Peer findPeer(String username, SocketAddress remoteAddress) {
                return "rig1".equals(username) ? peer : null;
            }

            public void disconnectedBeforeAuthentication(SocketAddress remoteAddress, Exception exception) {
            }

            public long helloTimeout() {
                return 2000;
            }
        };
        return new Server(configuration, new Components(), new InetSocketAddress("127.0.0.1", port), 10);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, whose number is read and then released for
        // the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static long count(Path dir) throws Exception {
        // Files.list keeps the directory open, so the stream is closed once counted.
        try (Stream<Path> files = Files.list(dir)) {
            return files.count();
        }
    }

    @Test
    void clientSendsStoresAndLogs(@TempDir Path tmp) throws Exception {
        int port = freePort();
        RecordingPeer peer = new RecordingPeer("secret");
        Path storage = tmp.resolve("storage");
        Files.createDirectories(storage);
        // The server closes only after Main.main has returned, so the client's run is complete
        // before any assertion.
        try (Server ignored = startServer(port, peer)) {
            Main.main(new String[]{tmp.toString(), "127.0.0.1", String.valueOf(port), "rig1", "secret", storage.toString(), "5"});
        }
        assertTrue(peer.connected.get());
        assertTrue(peer.received.size() >= 2, peer.received.toString());
        // The first delivered event is expected to carry the internal source kind in its headers.
        assertTrue(peer.received.get(0).contains("\"source_kind\":\"__internal__\""), peer.received.get(0));
        assertTrue(count(storage.resolve("ack")) > 0);
        assertEquals("1", Files.readString(tmp.resolve("epoch")).trim());
        assertTrue(Files.size(storage.resolve("hash.log")) > 0);

        int logged = 0;
        // Every event in the client's data.log must name instance rig1, and at least as many must
        // be logged as were received.
        try (EventLogReader reader = new EventLogReader(storage.resolve("data.log"))) {
            for (EventLogReader.Event event; (event = reader.readEvent()) != null; logged++)
                assertTrue(new String(event.metadata(), StandardCharsets.UTF_8).contains("\"instance\":\"rig1\""));
        }
        assertTrue(logged >= peer.received.size(), logged + " logged");
    }

    @Test
    void wrongPasswordIsRefusedAndMissedEventsAreReplayed(@TempDir Path tmp) throws Exception {
        int port = freePort();
        RecordingPeer peer = new RecordingPeer("secret");
        Path storage = tmp.resolve("storage");
        Files.createDirectories(storage);
        try (Server ignored = startServer(port, peer)) {
            // The same run with the password "wrong": authentication fails, so no connection is
            // reported and nothing is received or acknowledged, yet files remain in storage/int.
            Main.main(new String[]{tmp.toString(), "127.0.0.1", String.valueOf(port), "rig1", "wrong", storage.toString(), "2"});
        }
        assertFalse(peer.connected.get());
        assertTrue(peer.received.isEmpty());
        assertEquals(0, count(storage.resolve("ack")));
        long kept = count(storage.resolve("int"));
        assertTrue(kept > 0);

        // the next run (epoch 1) is asked for what epoch 0 left unacknowledged
        peer.missed = new SequenceNumberRange(new SequenceNumber(0, 0), new SequenceNumber(1, 0));
        // A second run with the right password against a fresh server; peer.missed makes the
        // server ask for the range set above as soon as the client connects.
        try (Server ignored = startServer(port, peer)) {
            Main.main(new String[]{tmp.toString(), "127.0.0.1", String.valueOf(port), "rig1", "secret", storage.toString(), "2"});
        }
        // Expects one epoch-0 resend for every two files the failed run left in storage/int;
        // entries starting with "0:" are resends from the first run.
        assertEquals(kept / 2, peer.resent.stream().filter(e -> e.startsWith("0:")).count(), peer.resent.toString());
        // Events sent fresh in this run must all belong to epoch 1.
        assertTrue(peer.received.stream().allMatch(e -> e.startsWith("1:")));
    }
}
