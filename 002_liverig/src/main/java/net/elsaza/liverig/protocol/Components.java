package net.elsaza.liverig.protocol;

import java.nio.channels.spi.SelectorProvider;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Specifies a set of components to the {@link ProtocolController} and other
 * library classes.
 * <p>
 * Normally created by the library consumer. A custom version is derived if
 * customizations are needed.
 * <p>
 * The methods defined here are thread-safe.
 * <p>
 * When the components are no longer needed, {@link #shutdownExecutors()} should
 * be called.
 */
public class Components {
    public enum ExecutorServiceRole {
        READ, WRITE,
        PROCESS,
        LISTEN, CONNECT,
        RESEND,
        REMOTE_CONTROL;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Returns true if the task submitted to this executor may block for a
         * long period of time.
         */
        public boolean isBlocking() {
            switch (this) {
                case READ:
                case LISTEN:
                case CONNECT:
                case REMOTE_CONTROL:
                    return true;
                default:
                    return false;
            }
        }
    }

    public enum ScheduledExecutorServiceRole {
        TIMEOUT,
        INTERNAL,
        ROTATE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Used for caching executors.
     */
    private final Map<ExecutorServiceRole, ExecutorService>
            executorServiceMap = new EnumMap<>(ExecutorServiceRole.class);
    private final Map<ScheduledExecutorServiceRole, ScheduledExecutorService>
            scheduledExecutorServiceMap = new EnumMap<>(ScheduledExecutorServiceRole.class);

    /**
     * Returns a cached executor service for the given role. The cache
     * avoids creating multiple executors with the same role.
     * <p>
     * The executor should have a non-contentious work queue to avoid
     * delays.
     * <p>
     * The most obvious factory is
     * {@link Executors#newCachedThreadPool(ThreadFactory)}.
     * <p>
     * Derived classes may override this method.
     * @param role the executor role
     * @return the executor
     */
    public ExecutorService getExecutorServiceFor(ExecutorServiceRole role) {
        synchronized (executorServiceMap) {
            ExecutorService executor = executorServiceMap.get(role);
            if (executor == null) {
                executor = newExecutorService(role);
                executorServiceMap.put(role, executor);
            }
            return executor;
        }
    }

    /**
     * Returns a cached scheduled executor service for the given role.
     * The cache avoids creating multiple executors with the same role.
     * <p>
     * The executor should have a non-contentious work queue to avoid
     * delays.
     * <p>
     * Derived classes may override this method.
     * @param role the executor role
     * @return the executor
     */
    public ScheduledExecutorService getScheduledExecutorServiceFor(ScheduledExecutorServiceRole role) {
        synchronized (scheduledExecutorServiceMap) {
            ScheduledExecutorService executor = scheduledExecutorServiceMap.get(role);
            if (executor == null) {
                executor = newScheduledExecutorService(role, corePoolSizeFor(role));
                scheduledExecutorServiceMap.put(role, executor);
            }
            return executor;
        }
    }

    /**
     * Returns the selector provider to be used.
     * <p>
     * Derived classes may override this method.
     * @return the selector provider
     */
    public SelectorProvider getSelectorProvider() {
        return SelectorProvider.provider();
    }

    /**
     * Called to shut down the executors retrieved by
     * {@link #getExecutorServiceFor} and
     * {@link #getScheduledExecutorServiceFor}.
     */
    public void shutdownExecutors() {
        synchronized (scheduledExecutorServiceMap) {
            for (ScheduledExecutorService executor : scheduledExecutorServiceMap.values())
                executor.shutdown();
        }
        synchronized (executorServiceMap) {
            for (ExecutorService executor : executorServiceMap.values())
                executor.shutdown();
        }
    }

    protected int corePoolSizeFor(ScheduledExecutorServiceRole ignoredRole) {
        return 1;
    }

    protected ExecutorService newExecutorService(ExecutorServiceRole role) {
        return Executors.newCachedThreadPool(threadFactory(role));
    }

    protected ScheduledExecutorService newScheduledExecutorService(ScheduledExecutorServiceRole role, int corePoolSize) {
        return Executors.newScheduledThreadPool(corePoolSize, threadFactory(role));
    }

    protected ThreadFactory threadFactory(Enum<?> role) {
        return new RoleThreadFactory(role);
    }

    private static class RoleThreadFactory implements ThreadFactory {
        private final ThreadFactory realThreadFactory = Executors.defaultThreadFactory();
        private final String role;

        private RoleThreadFactory(Enum<?> role) {
            this.role = role.toString();
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = realThreadFactory.newThread(r);
            t.setName(t.getName() + "-role-" + role);
            return t;
        }
    }
}
