/*
 * Callbacks for decoded remote-control messages; they run on the remote-control Queuer's thread on
 * the PROCESS executor.
 */
package net.elsaza.liverig.protocol;

public interface RemoteControlReceiver {
    void requestReceived(Timestamp timestamp, RemoteControlData data);

    void successReceived(Timestamp timestamp, RemoteControlData data);

    void failureReceived(Timestamp timestamp, RemoteControlData data);

    void cancelReceived(Timestamp timestamp, RemoteControlData data);
}
