/*
 * One send stage; stages wrap each other and end at a Multiplexer consumer.
 */
package net.elsaza.liverig.protocol;

@FunctionalInterface
interface SenderConsumer {
    void consume(PushableByteBuffer pbb);
}
