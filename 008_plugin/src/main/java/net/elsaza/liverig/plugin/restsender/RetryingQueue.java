/*
 * Wraps a bounded blocking queue with two local deques, so a batch that failed to send can be
 * replayed. take() and poll() record each element they hand out, success() forgets those elements,
 * and retry() puts them back in front of the elements still waiting. The deques are plain
 * ArrayDeques, so only the consuming thread may call take, poll, success, retry or clear.
 * Producers use offer or put.
 */
package net.elsaza.liverig.plugin.restsender;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class RetryingQueue<E> {
    private final BlockingQueue<E> queue;
    /**
     * retryQueue holds elements to hand out again before new ones; activeQueue holds the elements
     * handed out since the last success or retry.
     */
    private Queue<E> retryQueue = new ArrayDeque<>();
    private Queue<E> activeQueue = new ArrayDeque<>();

    public RetryingQueue(int capacity) {
        this.queue = new ArrayBlockingQueue<>(capacity);
    }

    public void success() {
        activeQueue.clear();
    }

    public void retry() {
        // Failed elements go first, then any older ones not yet resent. For example, active [a,b]
        // and retry [c] become retry [a,b,c] and an empty active deque.
        activeQueue.addAll(retryQueue);
        retryQueue = activeQueue;
        activeQueue = new ArrayDeque<>(retryQueue.size());
    }

    public boolean offer(E e) {
        return queue.offer(e);
    }

    public void put(E e) throws InterruptedException {
        queue.put(e);
    }

    public E take() throws InterruptedException {
        E e = retryQueue.poll();
        if (e == null) e = queue.take();
        activeQueue.add(e);
        return e;
    }

    public E poll() {
        E e = retryQueue.poll();
        if (e == null) e = queue.poll();
        if (e != null) activeQueue.add(e);
        return e;
    }

    public void clear() {
        queue.clear();
        retryQueue.clear();
        activeQueue.clear();
    }
}
