package net.elsaza.liverig.server;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Interface to decouple {@link Server} from application classes. Getters are queried
 * whenever their value is needed, so any requirements on thread-safety or immutability are
 * up to implementations.
 */
public abstract class Configuration {

  /**
   * Subclasses must supply the abstract getters. Only openConnectionLimit and sslContext have
   * defaults.
   */
  public Configuration() {
  }

  /**
   * @return The name of this program (implementation detail for diagnostics)
   */
  public abstract String program_name();

  /**
   * @return The version of this program (implementation detail for diagnostics)
   */
  public abstract String program_version();

  /**
   * Handy shortcut to combine {@link #program_name()} and {@link #program_version()} for
   * debugging and trace messages.
   *
   * @return "name/version"
   */
  public String program_name_version() {
    // For example, "server" and "1.0" combine into "server/1.0". This string is sent as the sink's
    // version parameter.
    return program_name() + "/" + program_version();
  }

  /**
   * @return {@code true} if the ZLIB extension is available
   */
  public abstract boolean compression();

  /**
   * To authenticate, the server needs to look up a shared secret, or hashed version of it,
   * using just the username provided by the client. Handling of the situation where a
   * username does not exist is at this method's discretion, it may return {@code null} or
   * a {@link Peer} for a non-existent user.
   *
   * @param username
   * @param remoteAddress
   * @return The admitted {@link Peer} or {@code null} for unknown peer
   */
  public abstract Peer findPeer(String username, SocketAddress remoteAddress);

  /**
   * Called when a connection is disconnected before any authentication was attempted, for
   * whatever reason.
   *
   * @param remoteAddress
   * @param exception Exception associated with the disconnection or {@code null} for
   * normal disconnects.
   */
  public abstract void disconnectedBeforeAuthentication(SocketAddress remoteAddress, Exception exception);

  /**
   * @return Time to wait after connect for HELLO from the source, in milliseconds. If
   * expired, the connection will be closed.
   */
  public abstract long helloTimeout();

  /**
   * @return The maximum number of open connections allowed, or 0 (default) for unlimited.
   */
  public int openConnectionLimit() {
    // Values of 0 or less disable the limit. The listen loop re-reads this value every time it
    // wakes, so it can change at runtime.
    return 0;
  }

  /**
   * @return The SSL context, or {@code null} for unencrypted
   * connections (default).
   */
  public SSLContext sslContext() {
    // Read once per connection, when its Sink is created. A change affects only connections made
    // after it.
    return null;
  }
}
