/*
 * Command-line entry that runs a client for a fixed time. The arguments give the state directory,
 * server host and port, username, password, storage directory and run length in seconds. Storage
 * is a FileSystemStorage wrapped with an event log kept in the same directory. One primary
 * connection is opened and an InternalEventSource submits once per second; the source is then
 * cancelled, a close is sent, and executors shut down after a one-second pause.
 */
package net.elsaza.liverig.client;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.elsaza.liverig.eventlog.ClientStorageEventLogWrapper;
import net.elsaza.liverig.eventlog.EventLog;
import net.elsaza.liverig.protocol.Components;

public class Main {
    public static void main(String[] args) throws Exception {
        // Fewer than seven arguments throw ArrayIndexOutOfBoundsException, and a non-numeric port
        // or duration throws NumberFormatException.
        Path statePath = Paths.get(args[0]);
        SocketAddressFactory remoteAddress = new InetSocketAddressFactory(args[1], Integer.parseInt(args[2]));
        Configuration configuration = new ClientConfiguration(statePath, args[3], args[4]);
        Path storagePath = Paths.get(args[5]);
        Storage storage = new FileSystemStorage(storagePath);
        EventLog eventLog = new EventLog(storagePath.resolve("hash.log"), storagePath.resolve("data.log"));
        Storage storageWrapper = new ClientStorageEventLogWrapper(storage, eventLog);
        Components components = new Components();
        // No RemoteControlHandler is supplied.
        Client client = new Client(configuration, storageWrapper, components, null);

        // Connect timeout is 1000 ms, and reconnect delays range from 1000 to 30000 ms, since
        // Connection passes milliseconds to the Reconnecter.
        Connection connection = client.newConnection(remoteAddress, null, true, 1000, 1000, 30000);

        // The first run comes after one second, and each later run starts one second after the
        // previous one finishes.
        Future<?> eventSource = components.getScheduledExecutorServiceFor(Components.ScheduledExecutorServiceRole.INTERNAL).scheduleWithFixedDelay(new InternalEventSource(client), 1, 1, TimeUnit.SECONDS);
        Thread.sleep(Long.parseLong(args[6]) * 1000);
        // cancel(false) lets a submission already in progress finish.
        eventSource.cancel(false);
        connection.sendClose();
        // Gives the close a second to go out before the executors are shut down.
        Thread.sleep(1000);
        components.shutdownExecutors();
    }

    /**
     * Fixed settings for this entry point; the username doubles as the instance name sent in event
     * metadata.
     */
    public static class ClientConfiguration extends Configuration {
        private final Path statePath;
        private final String username;
        private final String password;

        public ClientConfiguration(Path statePath, String username, String password) {
            this.statePath = statePath;
            this.username = username;
            this.password = password;
        }

        @Override
        public Path statePath() {
            return statePath;
        }

        @Override
        public String program_name() {
            return "generic_client";
        }

        @Override
        public String program_version() {
            return "0.0.0";
        }

        @Override
        public String instance() {
            return username;
        }

        @Override
        public String password() {
            return password;
        }

        @Override
        public boolean compression() {
            return true;
        }

        @Override
        public long helloTimeout() {
            return 1000;
        }

        @Override
        public long idleTimeout() {
            return 1000;
        }

        @Override
        public long keepaliveTimeout() {
            return 30000;
        }

        @Override
        public int resendRequestQueueCapacity() {
            return 16;
        }

        @Override
        public long resendRate() {
            return 1000;
        }
    }
}
