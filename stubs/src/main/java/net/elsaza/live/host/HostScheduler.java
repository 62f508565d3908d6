/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: runs each scheduled
 * task at every boundary of its period, as task.run(previous boundary, this boundary).
 */
package net.elsaza.live.host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.elsaza.pipes.time.Clock;
import net.elsaza.pipes.time.ClockScheduler;
import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.time.SchedulerContext;
import net.elsaza.pipes.time.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostScheduler implements ClockScheduler {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostScheduler.class);

    private final ScheduledExecutorService executor;
    private final Clock clock;

    HostScheduler(ScheduledExecutorService executor, Clock clock) {
        this.executor = executor;
        this.clock = clock;
    }

    @Override
    public SchedulerContext newContext() {
        List<Runnable> starts = new ArrayList<>();
        return new SchedulerContext() {
            @Override
            public void schedule(Period period, Task task) {
                starts.add(() -> next(period, task, clock.now()));
            }

            @Override
            public void start() {
                starts.forEach(Runnable::run);
            }
        };
    }

    private void next(Period period, Task task, long begin) {
        long end = period.add(begin);
        executor.schedule(() -> {
            try {
                task.run(begin, end);
            } catch (Exception e) {
                LOGGER.warn("Scheduled task {} failed", task, e);
            }
            next(period, task, end);
        }, Math.max(0, end - clock.now()), TimeUnit.MILLISECONDS);
    }
}
