/*
 * Runs a task on the calling thread while a new watcher thread waits on it. If the task has not
 * finished within the timeout, the watcher logs a warning with the caller's current stack. The
 * finished flag is set in finally, and the watcher waits on its own monitor, so it wakes as soon
 * as the flag is set.
 */
package net.elsaza.liverig.plugin.util;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarnOnTimeout implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(WarnOnTimeout.class);
    private final long timeoutInMillis;

    public WarnOnTimeout(long timeout) {
        this(timeout, TimeUnit.MILLISECONDS);
    }

    public WarnOnTimeout(long timeout, TimeUnit unit) {
        this.timeoutInMillis = unit.toMillis(timeout);
    }

    @Override
    public void execute(@NotNull Runnable command) {
        WarnThread warnThread = new WarnThread(Thread.currentThread(), timeoutInMillis);
        warnThread.setName("Warn Thread for " + Thread.currentThread().getName() + " with timeout " + timeoutInMillis);
        warnThread.start();
        try {
            command.run();
        } finally {
            warnThread.setFinished();
        }
    }

    private static class WarnThread extends Thread {
        private final Thread thread;
        /**
         * Read and written only inside synchronized methods of this thread object.
         */
        private boolean finished;
        private final long timeoutInMillis;

        public WarnThread(Thread thread, long timeoutInMillis) {
            this.thread = thread;
            this.timeoutInMillis = timeoutInMillis;
        }

        private static Throwable throwableWithStackTraceOf(Thread thread) {
            Throwable throwable = new Throwable();
            throwable.setStackTrace(thread.getStackTrace());
            return throwable;
        }

        @Override
        public synchronized void run() {
            long now = System.currentTimeMillis();
            long end = now + timeoutInMillis;
            try {
                // Loops because wait can return early; e.g. with a 1000 ms timeout and a wake at
                // 300 ms before finishing, it waits the remaining 700.
                while (!finished && (end - now) > 0) {
                    wait(end - now);
                    now = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; finished is still checked afterwards, so an
                // interrupted watcher can still warn.
                Thread.currentThread().interrupt();
            }
            if (!finished) {
                // Captures the watched thread's stack at this moment, showing where it is running
                // long.
                LOGGER.warn("{} with timeout {}", thread, timeoutInMillis, throwableWithStackTraceOf(thread));
            }
        }

        public synchronized void setFinished() {
            finished = true;
            notifyAll();
        }
    }
}
