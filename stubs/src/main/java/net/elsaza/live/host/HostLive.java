/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the Live of a plugin,
 * or of one extension instance (a PrefixedLive made by SafeElement). It keeps every registration
 * made through it (actions, services, web services, queries, pipes, executors) so that undoAll
 * removes them, newest first.
 */
package net.elsaza.live.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elsaza.live.BayeuxQuery;
import net.elsaza.live.EmailProvider;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.IndexDef;
import net.elsaza.live.LookupTable;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.Query;
import net.elsaza.live.QueryRequest;
import net.elsaza.live.QueryResponse;
import net.elsaza.pipes.FullPipe;
import net.elsaza.pipes.Module;
import net.elsaza.pipes.PipeCompiler;
import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.ClockScheduler;
import net.elsaza.pipes.time.Periods;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostLive implements PrefixedLive {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostLive.class);

    private final Host host;
    private final String plugin;
    private final Object version;
    private final List<Action> actions = new ArrayList<>();

    HostLive(Host host, String plugin, Object version) {
        this.host = host;
        this.plugin = plugin;
        this.version = version;
    }

    /**
     * A Live for one extension instance of this plugin.
     */
    public HostLive prefixed(ExtensionQualifier qualifier) {
        LOGGER.debug("Creating {}", qualifier);
        return new HostLive(host, plugin, version);
    }

    /**
     * Undoes every registration made through this Live, newest first.
     */
    public void undoAll() {
        List<Action> undo;
        synchronized (actions) {
            undo = new ArrayList<>(actions);
        }
        Collections.reverse(undo);
        for (Action action : undo) {
            try {
                action.undo();
            } catch (RuntimeException e) {
                LOGGER.warn("Undoing {} failed", action, e);
            }
        }
    }

    private Action record(String description, Runnable undo) {
        AtomicBoolean done = new AtomicBoolean();
        Action action = new Action() {
            @Override
            public void undo() {
                if (done.compareAndSet(false, true)) {
                    synchronized (actions) {
                        actions.remove(this);
                    }
                    undo.run();
                }
            }

            @Override
            public String toString() {
                return description;
            }
        };
        synchronized (actions) {
            actions.add(action);
        }
        return action;
    }

    @Override
    public Action describeAction(String description, AutoCloseable closer) {
        LOGGER.info("{}", description);
        return record(description, () -> {
            try {
                closer.close();
            } catch (Exception e) {
                throw new IllegalStateException("Closing " + description + " failed", e);
            }
        });
    }

    @Override
    public Object pluginVersion() {
        return version;
    }

    @Override
    public Object liveVersion() {
        return "stand-in";
    }

    /**
     * Every plugin shares one class loader here.
     */
    @Override
    public void exportPackage(String pkg) {
    }

    @Override
    public Engine engine() {
        return new Engine() {
            @Override
            public EventLobby getEventLobby() {
                return host.events;
            }

            @Override
            public MainStorageProvider getMainStorage() {
                return host.events;
            }

            @Override
            public EmailProvider getMainEmailProvider() {
                return (subject, html, to) -> LOGGER.info("Mail to {}: {}", to, subject);
            }

            @Override
            public Action addExtensionType(ExtensionType<?> type) {
                host.extensionTypes.put(type.typename(), type);
                return record("Extension type " + type.typename(),
                        () -> host.extensionTypes.remove(type.typename(), type));
            }

            @Override
            public Action addLookupTable(LookupTable table) {
                host.lookups.put(table.name(), table);
                return record("Lookup table " + table.name(), () -> host.lookups.remove(table.name(), table));
            }

            @Override
            public Action runQueries(Query... queries) {
                return runAll(queries);
            }

            @Override
            public List<QueryResponse> registerBayeuxQueries(String remoteHost, QueryRequest... requests) {
                return Collections.emptyList();
            }
        };
    }

    @Override
    public Queries queries() {
        return new Queries() {
            @Override
            public Action run(Query... queries) {
                return runAll(queries);
            }

            @Override
            public Action add(Query... queries) {
                return runAll(queries);
            }

            @Override
            public List<QueryResponse> registerBayeuxQuery(BayeuxQuery query) {
                return Collections.emptyList();
            }
        };
    }

    private Action runAll(Query... queries) {
        List<Runnable> undo = new ArrayList<>();
        for (Query query : queries)
            undo.add(host.events.run(query));
        return record("Queries " + queries.length, () -> undo.forEach(Runnable::run));
    }

    @Override
    public System system() {
        return new System() {
            @Override
            public <T> T getPluginService(Class<T> cls) {
                return cls.cast(host.services.get(cls));
            }

            @Override
            public <T> Action registerPluginService(Class<T> cls, T service) {
                host.services.put(cls, service);
                return record("Service " + cls.getName(), () -> host.services.remove(cls, service));
            }

            @Override
            public ExecutorService requestExecutor(int threads, int queueSize, String role) {
                return executor(new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(queueSize), Host.threads(role)));
            }

            /**
             * The flag is not used by the stand-in.
             */
            @Override
            public ExecutorService requestExecutor(int threads, int queueSize, String role, boolean flag) {
                return requestExecutor(threads, queueSize, role);
            }

            @Override
            public ExecutorService requestUnsafeExecutor(String role) {
                return executor(Executors.newCachedThreadPool(Host.threads(role)));
            }

            @Override
            public ScheduledExecutorService requestScheduledExecutor(int corePoolSize, String role) {
                return executor(Executors.newScheduledThreadPool(corePoolSize, Host.threads(role)));
            }

            @Override
            public ClockScheduler requestScheduler(int threads, String role) {
                return new HostScheduler(requestScheduledExecutor(threads, role), host.clock);
            }

            @Override
            public Path newTempDirectory() throws IOException {
                return Files.createTempDirectory("live-" + plugin);
            }
        };
    }

    private <E extends ExecutorService> E executor(E executor) {
        record("Executor", executor::shutdownNow);
        return executor;
    }

    @Override
    public Web web() {
        return new Web() {
            @Override
            public Action addService(String path, Object resource) {
                return record("Web service " + path, host.web.add(path, resource, false));
            }

            @Override
            public Action addOpenService(String path, Object resource) {
                return record("Open web service " + path, host.web.add(path, resource, true));
            }

            @Override
            public String getSystemUrl() {
                String url = host.web.baseUrl();
                return url.substring(0, url.length() - 1);
            }
        };
    }

    @Override
    public Auth auth() {
        return host.auth;
    }

    @Override
    public Settings settings() {
        return host.settings.forPlugin(plugin);
    }

    @Override
    public Data data() {
        return () -> host.entities;
    }

    /**
     * The in-memory store needs no index.
     */
    @Override
    public Index index() {
        return (IndexDef index) -> LOGGER.debug("Index {}", index);
    }

    @Override
    public Pipes pipes() {
        return new Pipes() {
            @Override
            public PipeCompiler<FullPipe> compiler() {
                return HostCompiler.full();
            }

            @Override
            public Action addInstanceModule(Object module) {
                return register(module);
            }

            @Override
            public Action addModule(Module module) {
                return register(module);
            }

            @Override
            public Action addConstructor(Class<?> cls) {
                return register(cls);
            }

            private Action register(Object registration) {
                host.pipes.add(registration);
                return record("Pipes " + registration, () -> host.pipes.remove(registration));
            }
        };
    }

    @Override
    public Time time() {
        return new Time() {
            @Override
            public Clock clock() {
                return host.clock;
            }

            @Override
            public PeriodParser getPeriodParser() {
                return Periods::parse;
            }
        };
    }
}
