/*
 * Keeps a concurrent map from full qualifier to public-key fingerprint. Each registration is
 * wrapped as a Live action, and closing that action removes the entry again.
 */
package net.elsaza.liverig.plugin.server;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.elsaza.live.Live;
import com.google.common.base.Preconditions;

import org.jetbrains.annotations.NotNull;

class FingerprintConfig {

    private final ConcurrentMap<String, String> qualifierFingerprint = new ConcurrentHashMap<>();

    Live.Action register(@NotNull Live live,
                         @NotNull String qualifier,
                         @NotNull String fingerprint) throws Exception {
        return live.describeAction("Using public key " + fingerprint, register(qualifier, fingerprint));
    }

    private AutoCloseable register(@NotNull String fullQualifier, @NotNull String fingerprint) {
        // putIfAbsent makes a second registration for the same qualifier fail with
        // IllegalStateException while the first is still present.
        Preconditions.checkState(qualifierFingerprint.putIfAbsent(fullQualifier, fingerprint) == null,
                "duplicate fullQualifier");
        // The two-argument remove only deletes the entry if it still maps to this fingerprint.
        return () -> qualifierFingerprint.remove(fullQualifier, fingerprint);
    }

    @NotNull
    public String request(@NotNull String qualifier) {
        return qualifierFingerprint.get(qualifier);
    }
}
