package net.elsaza.liverig.client;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Per-request cancellation state; cancel may arrive before or after the handler registers its
 * cancel action, and either order runs it once.
 */
public class RemoteControlRequestContext {
    private final AtomicReference<Runnable> cancel = new AtomicReference<>();
    private final short tag;
    private volatile boolean canceled;
    private volatile boolean interrupt;
    private final AtomicBoolean running = new AtomicBoolean();

    RemoteControlRequestContext(short tag) {
        this.tag = tag;
    }

    public short getTag() {
        return tag;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets the runnable that is run when the request is canceled. If the request is already canceled, it is run
     * immediately.
     *
     * @param cancel The runnable to run in order to cancel. Set it to null to skip cancelling.
     */
    public void setCancel(Runnable cancel) {
        // Set before reading canceled so a concurrent cancel() either sees the new runnable or is
        // seen here; getAndSet in runCancel stops it running twice.
        this.cancel.set(cancel);
        if (canceled) runCancel();
    }

    /**
     * Set whether the request should be interrupted in case cancellation occurs. By default, this value is false.
     *
     * If interrupt is set and the request is already canceled, then "Thread.currentThread().interrupt()" will be
     * called immediately.
     *
     * @param interrupt Whether to interrupt or not.
     */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
        if (interrupt && canceled)
            Thread.currentThread().interrupt();
    }

    private void runCancel() {
        Runnable cancel = this.cancel.getAndSet(null);
        if (cancel != null)
            cancel.run();
    }

    /**
     * The future is cancelled even if the cancel runnable throws; it is interrupted only when
     * setInterrupt(true) was called first.
     */
    void cancel(@Nullable Future<?> future) {
        canceled = true;

        try {
            runCancel();
        } finally {
            if (future != null)
                future.cancel(interrupt);
        }
    }

    /**
     * True only for the first caller.
     */
    boolean start() {
        return running.compareAndSet(false, true);
    }
}
