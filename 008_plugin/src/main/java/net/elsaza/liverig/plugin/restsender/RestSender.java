/*
 * Buffers query rows in a bounded retrying queue and posts them in batches, as JSON arrays, to one
 * HTTP endpoint from a single worker thread. The listener feeds rows in. run() blocks for a first
 * row, drains more rows into the same POST, and on a non-2xx status or an exception hands the
 * batch back to the queue for resending and then sleeps. An empty map serves as the stop marker:
 * close() offers it and aborts the current request, and a DestroyInfo control event puts it.
 */
package net.elsaza.liverig.plugin.restsender;

import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.ControlEvent;
import net.elsaza.live.DestroyInfo;
import net.elsaza.live.EndHistoryInfo;
import net.elsaza.live.LiveJson;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.QueryListener;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestSender implements AutoCloseable, Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestSender.class);
    /**
     * checkClose treats any empty map as this marker, which is why onEvent skips empty rows.
     */
    private static final Map<String, Object> CLOSE = Collections.emptyMap();

    private final RetryingQueue<Map<String, Object>> queue;
    private final CloseableHttpClient client;
    private final URI uri;
    private final int batchLimit;
    private final long retryIntervalMillis;

    private volatile boolean closed;
    /**
     * Holds the request of the current loop pass so close(), called from another thread, can abort
     * it.
     */
    private volatile HttpUriRequest cancellable;
    /**
     * Counts rows rejected by a full queue. It is reported and reset after each send attempt.
     */
    private final AtomicInteger drops = new AtomicInteger();

    public RestSender(CloseableHttpClient client, URI uri, int queueSize, int batchLimit, long retryIntervalMillis) {
        this.queue = new RetryingQueue<>(queueSize);
        this.client = client;
        this.uri = uri;
        this.batchLimit = batchLimit;
        this.retryIntervalMillis = retryIntervalMillis;
    }

    public QueryListener listener() {
        return new Listener();
    }

    @Override
    public void run() {
        try {
            HttpClientContext context = new HttpClientContext();
            while (!closed) {
                HttpPost request = new HttpPost(uri);
                // Published before the blocking take so that close() always has this pass's
                // request to abort.
                cancellable = request;

                Map<String, Object> event = checkClose(queue.take());
                // Either take() returned the stop marker, which checkClose turned into closed, or
                // close() ran while this thread was waiting.
                if (closed) return;

                request.setEntity(buildRequestEntity(event));

                boolean retry = false;
                try (CloseableHttpResponse response = client.execute(request, context)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode >= 300) {
                        retry = true;
                        LOGGER.warn("Send for {} failed, status={}", uri, response.getStatusLine());
                    } else {
                        queue.success();
                    }
                    // Reads the response body to its end so the client can reuse the connection.
                    EntityUtils.consume(response.getEntity());
                } catch (Exception e) {
                    retry = true;
                    LOGGER.warn("Send for {} failed, {}: {}", uri, e.getClass().getName(), e.getMessage());
                    LOGGER.debug("Error", e);
                }

                int dropsValue = drops.getAndSet(0);
                if (dropsValue > 0) {
                    LOGGER.warn("Dropped {} events for {}", dropsValue, uri);
                }

                if (retry) {
                    // Moves the batch just tried to the front of the queue, so the next pass
                    // resends the same rows in the same order.
                    queue.retry();
                    Thread.sleep(retryIntervalMillis);
                }
            }
        } catch (CancellationException e) {
            // ignore
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor thread.
            Thread.currentThread().interrupt();
        } finally {
            // Once the loop stops, put() ignores new rows and all buffered rows are discarded.
            closed = true;
            queue.clear();
        }
    }

    /**
     * The array starts with the row already taken, and count caps the batch at batchLimit rows.
     * With batchLimit 3, the passes poll a second and a third row, and then count reaches 3 and
     * the loop stops. With batchLimit 1, only the first row is sent. An empty queue or the stop
     * marker ends the batch sooner.
     */
    private HttpEntity buildRequestEntity(Map<String, Object> event) {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(LiveJson.toJson(event));

        int count = 0;
        while (!closed) {
            ++count;
            if (count >= batchLimit || (event = checkClose(queue.poll())) == null) break;
            builder.append(',').append(LiveJson.toJson(event));
        }

        builder.append(']');
        return new StringEntity(builder.toString(), ContentType.APPLICATION_JSON);
    }

    @Override
    public void close() {
        // Set first so put() stops accepting rows. offer never blocks the caller; if the queue is
        // full the marker is lost, but the flag still ends the loop.
        closed = true;
        queue.offer(CLOSE);
        HttpUriRequest request = cancellable;
        if (request != null) request.abort();
    }

    @Nullable
    private Map<String, Object> checkClose(@Nullable Map<String, Object> event) {
        if (event != null && event.isEmpty()) {
            closed = true;
            return null;
        }
        return event;
    }

    /**
     * drop chooses a non-blocking offer, which counts the row as dropped when the queue is full,
     * or a blocking put that waits for room.
     */
    private void put(boolean drop, Map<String, Object> event) throws InterruptedException {
        if (closed) return;
        if (drop) {
            if (!queue.offer(event))
                drops.getAndIncrement();
        } else {
            queue.put(event);
        }
    }

    private class Listener implements QueryListener {
        /**
         * Stays false during history replay, so history rows wait for queue space instead of being
         * dropped. EndHistoryInfo switches it to true.
         */
        private boolean realtime = false;

        @Override
        public void onEvent(QueryEvent event, boolean realtime) throws InterruptedException {
            for (Map<String, Object> entry : event) {
                if (!entry.isEmpty()) put(this.realtime, entry);
            }
        }

        @Override
        public void onControl(ControlEvent event) throws InterruptedException {
            if (event instanceof EndHistoryInfo) this.realtime = true;
            // A blocking put queues the marker behind pending rows, so those rows are sent before
            // the worker stops.
            if (event instanceof DestroyInfo) put(false, CLOSE);
        }
    }
}
