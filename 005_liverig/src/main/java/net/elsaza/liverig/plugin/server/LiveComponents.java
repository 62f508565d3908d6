/*
 * Supplies the executors that Components asks for, all taken from the Live system services. The
 * thread count and queue size apply to non-blocking roles, and one core pool size is used for
 * every scheduled role.
 */
package net.elsaza.liverig.plugin.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import net.elsaza.live.Live;
import net.elsaza.liverig.protocol.Components;
import net.elsaza.pipes.util.Preconditions;

/**
 * {@link Components} implementation that uses Live pooling services.
 */
class LiveComponents extends Components {
    private final Live.System system;
    private final int threads;
    private final int queueSize;
    private final int corePoolSize;

    LiveComponents(Live live, int threads, int queueSize) {
        // The core pool size defaults to 1.
        this(live, threads, queueSize, 1);
    }

    LiveComponents(Live live, int threads, int queueSize, int corePoolSize) {
        // A zero or negative core pool size is rejected at construction.
        Preconditions.checkArgument(corePoolSize > 0);
        this.system = live.system();
        this.threads = threads;
        this.queueSize = queueSize;
        this.corePoolSize = corePoolSize;
    }

    @Override
    protected int corePoolSizeFor(ScheduledExecutorServiceRole role) {
        // Every scheduled role gets the same core pool size, whatever the role.
        return corePoolSize;
    }

    @Override
    protected ExecutorService newExecutorService(ExecutorServiceRole role) {
        try {
            // Blocking roles get requestUnsafeExecutor, which receives only the role name, so the
            // threads and queueSize limits are not passed to it.
            if (role.isBlocking())
                return system.requestUnsafeExecutor(role.toString());
            return system.requestExecutor(threads, queueSize, role.toString());
        } catch (Exception e) {
            // Checked exceptions from the Live system are rethrown unchecked, because the
            // overridden method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected ScheduledExecutorService newScheduledExecutorService(ScheduledExecutorServiceRole role,
                                                                   int corePoolSize) {
        try {
            return system.requestScheduledExecutor(corePoolSize, role.toString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
