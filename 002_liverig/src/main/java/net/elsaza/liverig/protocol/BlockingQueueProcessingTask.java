package net.elsaza.liverig.protocol;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;

/**
 * A convenience subclass of {@link QueueProcessingTask} to process a
 * {@link BlockingQueue}.
 * <p>
 * Derived classes should implement {@link #process(Object)} method that
 * will process the element.
 * <p>
 * Automatic calling of {@link #clear()} is provided.
 *
 * @param <E> the enqueued element type
 */
public abstract class BlockingQueueProcessingTask<E> extends QueueProcessingTask {
    private final BlockingQueue<E> queue;

    public BlockingQueueProcessingTask(BlockingQueue<E> queue, ExecutorService executor) {
        super(executor);
        this.queue = queue;
    }

    protected abstract void process(E element);

    protected void put(E element) throws InterruptedException {
        putElement(() -> queue.put(element));
    }

    @Override
    protected boolean process() {
        E element = queue.poll();
        if (element == null)
            return false;
        elementTaken();
        process(element);
        return true;
    }

    @Override
    protected void clear() {
        queue.clear();
    }
}
