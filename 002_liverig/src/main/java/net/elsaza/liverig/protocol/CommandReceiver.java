/*
 * Callbacks fed by ControlReceiver as it decodes each control command. Authenticate may reject a
 * source's username and password by throwing AccessDenied. Closed reports an error.
 */
package net.elsaza.liverig.protocol;

import java.nio.ByteBuffer;
import java.util.Map;

public interface CommandReceiver {
    void authenticate(String username, String password) throws AccessDenied;
    void sourceHelloReceived(Map<String, String> hello);
    void sinkHelloReceived(Map<String, String> hello);
    void ackReceived(SequenceNumber sequenceNumber);
    void resendRequestReceived(SequenceNumberRange range);
    void echoReceived(Timestamp sent, Timestamp received, ByteBuffer payload);
    void closeReceived(String s);
    void resentLastReceived(SequenceNumberRange range, SequenceNumber last);
    void closed(Exception error);
}
