/*
 * One receive stage; stages wrap each other and may throw ProtocolException.
 */
package net.elsaza.liverig.protocol;

@FunctionalInterface
interface ReceiverConsumer {
    void consume(TimestampedByteBuffer tbb) throws ProtocolException;
}
