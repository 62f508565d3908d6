/*
 * Finds gaps in a peer's sequence numbers and asks the connection to resend them, with at most one
 * resend range active at a time. Each live event is compared with the persisted next expected
 * number, and a gap is stored in PeerState as a pending range and requested. A RESENT_LAST message
 * records the last number the peer will resend; when that resent event arrives, or when no last
 * number is given, the pending range is removed, and a later live event can then request the next
 * one. The active range is reset on disconnect and guarded by this object's lock.
 */
package net.elsaza.liverig.plugin.server;

import java.io.IOException;

import net.elsaza.liverig.protocol.SequenceNumber;
import net.elsaza.liverig.protocol.SequenceNumberRange;
import net.elsaza.liverig.server.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ResendRequester {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResendRequester.class);

    private final String instance;
    private final PeerState state;

    private SequenceNumberRange activeResendRange;
    private SequenceNumber activeResendLast;

    ResendRequester(String instance, PeerState state) {
        this.instance = instance;
        this.state = state;
    }

    /**
     * Reads the epoch of the next expected sequence number from the persisted peer state.
     */
    public int lastEpoch() {
        return state.next().epoch();
    }

    public void connected(Connection connection) {
    }

    public void disconnected(Connection connection) {
        clear();
    }

    public void eventReceived(Connection connection, SequenceNumber sequenceNumber, boolean resent) {
        if (!resent) {
            // The gap check runs before state.update, so it compares against the number expected
            // before this event arrived.
            requestResends(connection, sequenceNumber);
            try {
                state.update(sequenceNumber);
            } catch (IOException e) {
                LOGGER.error("Error persisting last seen sequence number from {} {}", instance, sequenceNumber, e);
            }
        } else {
            resentReceived(sequenceNumber);
        }
    }

    public synchronized void resentLastReceived(Connection connection, SequenceNumberRange range, SequenceNumber last) {
        // A RESENT_LAST for any range other than the active one, including when none is active, is
        // logged and ignored.
        if (!range.equals(activeResendRange)) {
            LOGGER.warn("Unexpected RESENT_LAST from {} {} {} (expected={})", instance, range, last, activeResendRange);
            return;
        }

        activeResendLast = last;
        // A null last number means nothing will be resent for this range, so the range is closed
        // at once.
        if (last == null) resentReceived(null);
    }

    private synchronized void resentReceived(SequenceNumber sequenceNumber) {
        // Earlier resent events leave the range open; only the one matching the announced last
        // number closes it, and if RESENT_LAST has not arrived yet, no event matches.
        if (sequenceNumber == null || sequenceNumber.equals(activeResendLast)) {
            try {
                state.removePending(activeResendRange);
            } catch (IOException e) {
                LOGGER.error("Error removing pending resend range from {} {}", instance, activeResendRange);
            }
            clear();
        }
    }

    private synchronized void clear() {
        activeResendLast = null;
        activeResendRange = null;
    }

    private void requestResends(Connection connection, SequenceNumber sequenceNumber) {
        SequenceNumberRange range;
        synchronized (this) {
            range = nextResendRange(sequenceNumber);
            // While a range is active, a new gap is still computed and stored as pending but not
            // sent; it is requested later through nextPending.
            if (activeResendRange != null || range == null) return;

            activeResendRange = range;
        }
        // Sending happens outside the lock. If sending fails, the range stays active until a
        // disconnect clears it.
        try {
            LOGGER.info("Sending resend request for {} {}", instance, range);
            connection.sendResendRequest(range);
        } catch (IOException e) {
            LOGGER.warn("Error sending resend request for {} {}", instance, range, e);
        }
    }

    private SequenceNumberRange nextResendRange(SequenceNumber sequenceNumber) {
        try {
            SequenceNumber next = state.next();
            // For example, with next expected 10 and a live event numbered 15, the range from 10
            // to 15 is stored and returned. With no gap, a previously stored pending range, if
            // there is one, is returned for retry.
            if (next.compareTo(sequenceNumber) < 0) {
                SequenceNumberRange range = new SequenceNumberRange(next, sequenceNumber);
                state.addPending(range);
                return range;
            }
            return state.nextPending();
        } catch (IOException e) {
            LOGGER.error("Error retrieving next resend range for {}", instance);
            return null;
        }
    }
}
