/*
 * Creates Connections and their protocol Sinks. Server holds one instance, and each Connection
 * constructor calls back into newSink, so an instance passed to Server's five-argument constructor
 * decides which Sink every connection gets.
 */
package net.elsaza.liverig.server;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import net.elsaza.liverig.protocol.CloseNotifier;
import net.elsaza.liverig.protocol.CommandReceiver;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.liverig.protocol.Counters;
import net.elsaza.liverig.protocol.DataReceiver;
import net.elsaza.liverig.protocol.Parameters;
import net.elsaza.liverig.protocol.RemoteControlReceiver;
import net.elsaza.liverig.protocol.Sink;

class ConnectionFactory {

    Connection newConnection(Configuration configuration, Components components, SocketChannel connection, CloseNotifier<Connection> closeNotifier) throws IOException {
        return new Connection(configuration, components, connection, closeNotifier, this);
    }

    /**
     * Passes its arguments to the Sink constructor in the same order, with the real-time data
     * receiver ahead of the resent one.
     */
    Sink newSink(SocketChannel connection, Parameters parameters, Counters counters, Components components, CommandReceiver commandReceiver, RemoteControlReceiver remoteControlReceiver, DataReceiver realtimeDataReceiver, DataReceiver resentDataReceiver) throws IOException {
        return new Sink(connection, parameters, counters, components, commandReceiver, remoteControlReceiver, realtimeDataReceiver, resentDataReceiver);
    }
}
