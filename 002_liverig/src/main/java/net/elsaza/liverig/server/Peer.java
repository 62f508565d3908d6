package net.elsaza.liverig.server;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

import net.elsaza.liverig.protocol.RemoteControlData;
import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.protocol.Timestamp;

/**
 * Callbacks for peers connected to a {@link Server}.
 */
public interface Peer {

  /**
   * Authenticate the peer or not
   *
   * @param password Value provided by the remote peer.
   * @param remoteAddress
   * @return {@code true} if password is correct
   */
  boolean authenticate(String password, SocketAddress remoteAddress);

  /**
   * The connection arrived.
   *
   * @param connection
   */
  void connected(Connection connection);

  /**
   * The connection went away
   *
   * @param connection
   */
  void disconnected(Connection connection);

  /**
   * The resent flag is true for events replayed after a resend request and false for realtime
   * events.
   */
  void eventReceived(Connection connection, SequenceNumber sequenceNumber, Timestamp timestamp, ByteBuffer headers, ByteBuffer payload, boolean resent);

  void resentLastReceived(Connection connection, SequenceNumberRange range, SequenceNumber last);

  /**
   * Only echo replies with a non-empty payload reach this method; keepalive replies are filtered
   * out.
   */
  void echoReceived(Connection connection, Timestamp requestTimestamp, Timestamp responseTimestamp, ByteBuffer data);

  /**
   * Called when a CLOSE arrives with a non-empty message. That message is the reason.
   */
  void errorReceived(Connection connection, String reason);

  void remoteControlSuccessReceived(Connection connection, Timestamp timestamp, RemoteControlData data);

  void remoteControlFailureReceived(Connection connection, Timestamp timestamp, RemoteControlData data);

  /**
   * In milliseconds. Read once, when the source hello is received.
   */
  long idleTimeout();

  /**
   * In milliseconds. It sets how often empty echo requests are sent as keepalive pings.
   */
  long keepaliveTimeout();
}
