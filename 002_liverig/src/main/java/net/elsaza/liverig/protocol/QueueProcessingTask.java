/*
 * Runs queued work on an executor without keeping a thread parked. The first element put into an
 * idle queue submits a Task, which calls process() until it returns false and exits when nothing
 * is pending. The active counter links the two sides: each put adds one, each elementTaken removes
 * one, and a running Task adds one for itself. A count of zero therefore means idle with no
 * pending elements.
 */
package net.elsaza.liverig.protocol;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

//
// Base queue processor class.
//
abstract class QueueProcessingTask {

    private final ExecutorService executor;
    private final AtomicInteger active = new AtomicInteger();
    private final Runnable runnable = new Task();
    private Future<?> future;

    private volatile boolean cancelled;

    protected QueueProcessingTask(ExecutorService executor) {
        this.executor = executor;
    }

    protected abstract boolean process();

    protected abstract void clear();

    protected void putElement(Callable put) throws InterruptedException
    {
        if (cancelled) {
            return;
        }

        final int previousActive = active.getAndIncrement();

        try {
            put.call();
        } catch (Exception e) {
            // If this put fails while a concurrent put saw a non-zero count and skipped
            // submitting, this caller still owes the submit. Example: active goes 0→1 here,
            // another put takes it to 2, this failure drops it to 1, so a Task is submitted.
            if (active.decrementAndGet() != 0 && previousActive == 0) {
                try {
                    submit();
                } catch (Exception e2) {
                    e.addSuppressed(e2);
                }
            }

            throw e;
        }

        if (previousActive == 0) {
            submit();
        }
    }

    protected void elementTaken() {
        active.decrementAndGet();
    }

    /**
     * Synchronized with cancel, so no Task can be submitted after cancellation.
     */
    private synchronized void submit() {
        if (!cancelled) {
            future = executor.submit(runnable);
        }
    }

    protected synchronized void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        if (future != null)
            future.cancel(mayInterruptIfRunning);
        clear();
    }

    private class Task implements Runnable {
        @Override
        public void run() {
            int currentActive;
            do {
                // The Task counts itself, so a put that arrives during the drain sees a non-zero
                // value and does not submit a second Task.
                active.incrementAndGet();
                while(!cancelled && process()) ;
                currentActive = active.decrementAndGet();
                if(currentActive > 0 && !cancelled) {
                    Thread.yield();
                }
            } while(currentActive > 0 && !cancelled);
        }
    }

    public interface Callable {
        void call() throws InterruptedException;
    }
}
