/*
 * Suppresses repeats of a report for one minute per distinct event, username and address triple,
 * using a loading cache whose loader returns its own key.
 */
package net.elsaza.liverig.plugin.server;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Functions;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

class ServerReporterThrottle {
    private final LoadingCache<Key,Key> cache;

    public ServerReporterThrottle() {
        this(null);
    }

    /**
     * A non-null ticker replaces the cache's time source. Concurrency level 1 keeps a single
     * segment, and entries expire one minute after being loaded, because lookups do not rewrite
     * them.
     */
    public ServerReporterThrottle(Ticker ticker) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (ticker != null)
            builder.ticker(ticker);
        cache = builder
                .concurrencyLevel(1)
                .expireAfterWrite(1, TimeUnit.MINUTES)
                .build(CacheLoader.from(Functions.identity()));
    }

    /**
     * On a miss the identity loader stores and returns this new key, so the reference check is
     * false and the event passes; within the minute an equal earlier key comes back instead,
     * giving true. With events at 0s and 30s the second is throttled, and at 61s the entry has
     * expired, so the event passes again.
     */
    public boolean throttled(String event, String username, String remoteAddress) {
        Key key = new Key(event, username, remoteAddress);
        return cache.getUnchecked(key) != key;
    }

    /**
     * Evicts expired entries now instead of waiting for some cache access to do it.
     */
    public void cleanUp() {
        cache.cleanUp();
    }

    private static class Key {
        private String event;
        private String username;
        private String remoteAddress;

        public Key(String event, String username, String remoteAddress) {
            this.event = event;
            this.username = username;
            this.remoteAddress = remoteAddress;
        }

        /**
         * Value equality over all three fields, with null equal to null, is what lets a fresh key
         * find the cached one.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;

            return Objects.equals(event, key.event) &&
                    Objects.equals(username, key.username) &&
                    Objects.equals(remoteAddress, key.remoteAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(event, username, remoteAddress);
        }
    }
}
