/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the services the host
 * gives a plugin. net.elsaza.live.host implements them.
 */
package net.elsaza.live;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.ClockScheduler;
import net.elsaza.pipes.time.Period;

public interface Live {
    Engine engine();

    System system();

    Web web();

    Auth auth();

    Settings settings();

    Data data();

    Queries queries();

    Index index();

    Pipes pipes();

    Time time();

    Object pluginVersion();

    Object liveVersion();

    void exportPackage(String pkg);

    /**
     * Keeps the closer as a registration of this Live: it is closed when the registration is
     * undone.
     */
    Action describeAction(String description, AutoCloseable closer);

    /**
     * A registration that can be undone.
     */
    interface Action extends AutoCloseable {
        void undo();

        @Override
        default void close() {
            undo();
        }
    }

    interface Engine {
        EventLobby getEventLobby();

        MainStorageProvider getMainStorage();

        EmailProvider getMainEmailProvider();

        Action addExtensionType(ExtensionType<?> type);

        Action addLookupTable(LookupTable table);

        Action runQueries(Query... queries);

        List<QueryResponse> registerBayeuxQueries(String remoteHost, QueryRequest... requests);
    }

    interface Queries {
        Action run(Query... queries);

        Action add(Query... queries);

        List<QueryResponse> registerBayeuxQuery(BayeuxQuery query);
    }

    interface System {
        <T> T getPluginService(Class<T> cls);

        <T> Action registerPluginService(Class<T> cls, T service);

        ExecutorService requestExecutor(int threads, int queueSize, String role);

        ExecutorService requestExecutor(int threads, int queueSize, String role, boolean daemon);

        ExecutorService requestUnsafeExecutor(String role);

        ScheduledExecutorService requestScheduledExecutor(int corePoolSize, String role);

        ClockScheduler requestScheduler(int threads, String role);

        Path newTempDirectory() throws IOException;
    }

    interface Web {
        Action addService(String path, Object resource);

        Action addOpenService(String path, Object resource);

        String getSystemUrl();
    }

    interface Auth {
        LoggedUser getLoggedUser();

        void addPermission(PermissionDetails permission);
    }

    interface Settings extends SettingsRoot {
    }

    interface Data {
        EntityContext getContext();
    }

    interface Index {
        void registerIndex(IndexDef index);
    }

    interface Pipes {
        PipeCompiler<FullPipe> compiler();

        Action addInstanceModule(Object module);

        Action addModule(Module module);

        Action addConstructor(Class<?> cls);
    }

    interface Time {
        Clock clock();

        PeriodParser getPeriodParser();
    }

    interface PeriodParser {
        Period parsePeriod(String text) throws PipeException;
    }
}
