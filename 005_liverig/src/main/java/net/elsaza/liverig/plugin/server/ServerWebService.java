/*
 * Exposes administrator-only JSON endpoints on the server plugin: two report a public key
 * fingerprint, one from a posted extension config and one from FingerprintConfig by qualifier, and
 * the rest forward named commands to RemoteControlImpl. Each remote-control endpoint packs its
 * query text into byte arrays with RemoteControlUtils.getBytes, sends them with
 * remoteControl.request, and turns the resulting future into a map with RemoteControlUtils.result.
 * Every endpoint carries @NeedsAuthority("ADMIN"), so access rules live in those annotations and
 * not in the method bodies.
 */
package net.elsaza.liverig.plugin.server;

import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import com.google.common.base.Strings;

@UseProxy
@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class ServerWebService {
    private final RemoteControlImpl remoteControl;
    private final FingerprintConfig fingerprintConfig;

    /**
     * Package-private, so instances come from code in this package, which supplies both
     * collaborators the endpoints use.
     */
    ServerWebService(RemoteControlImpl remoteControl, FingerprintConfig fingerprintConfig) {
        this.remoteControl = remoteControl;
        this.fingerprintConfig = fingerprintConfig;
    }

    @POST
    @Path("publicKeyFingerprint")
    @NeedsAuthority("ADMIN")
    public Map<String, String> publicKeyFingerprint(ServerExtensionConfig config) {
        // Any failure while reading the key store or computing the fingerprint is returned in the
        // body as an "error" entry holding the exception text instead of failing the request; a
        // config without a key store yields an empty JSON object.
        try {
            KeyStore keyStore = config.keyStore();
            if (keyStore == null) {
                return Collections.emptyMap();
            }

            return Collections.singletonMap("fingerprint", config.publicKeyFingerprint(keyStore));
        } catch (Exception e) {
            return Collections.singletonMap("error", e.toString());
        }
    }

    @GET
    @Path("publicKeyFingerprint")
    @NeedsAuthority("ADMIN")
    public Map<String, String> getFingerprint(@QueryParam("qualifier") String qualifier) {
        // The qualifier is reduced to the part after the type name: null becomes empty, then the
        // first "liverig-server" and the first "/" are removed, so "liverig-server/main" becomes
        // "/main" and then "main".
        return Collections.singletonMap("fingerprint", fingerprintConfig.request(Strings
                .nullToEmpty(qualifier)
                .replaceFirst("liverig-server", "")
                .replaceFirst("/", "")));
    }

    @GET
    @Path("remoteControl/sourcesConfiguration")
    @NeedsAuthority("ADMIN")
    public Map<String, Object> remoteControlSourcesConfiguration(@QueryParam("qualifier") String qualifier,
                                                                 @QueryParam("instance") String instance) {
        return RemoteControlUtils.result(remoteControl.request(qualifier, instance, "sourcesConfiguration",
                RemoteControlUtils.getBytes()), RemoteControlUtils::toString);
    }

    @GET
    @Path("remoteControl/test/echo")
    @NeedsAuthority("ADMIN")
    public Map<String, Object> remoteControlTestEcho(@QueryParam("qualifier") String qualifier,
                                                     @QueryParam("instance") String instance,
                                                     @QueryParam("text") String message) {
        return RemoteControlUtils.result(remoteControl.request(qualifier, instance, "echo",
                RemoteControlUtils.getBytes(message)), RemoteControlUtils::toString);
    }

    @GET
    @Path("remoteControl/test/fail")
    @NeedsAuthority("ADMIN")
    public Map<String, Object> remoteControlTestFail(@QueryParam("qualifier") String qualifier,
                                                     @QueryParam("instance") String instance,
                                                     @QueryParam("text") String message) {
        return RemoteControlUtils.result(remoteControl.request(qualifier, instance, "fail",
                RemoteControlUtils.getBytes(message)), RemoteControlUtils::toString);
    }

    @GET
    @Path("remoteControl/test/wait")
    @NeedsAuthority("ADMIN")
    public Map<String, Object> remoteControlTestWait(@QueryParam("qualifier") String qualifier,
                                                     @QueryParam("instance") String instance,
                                                     @QueryParam("wait") Long wait) {
        // Without a wait parameter no arguments are sent, leaving the wait length to the receiving
        // side; otherwise the number travels as its decimal text, e.g. 500 as "500".
        return RemoteControlUtils.result(remoteControl.request(qualifier, instance, "wait",
                (wait != null ? RemoteControlUtils.getBytes(wait.toString()) : RemoteControlUtils.getBytes())),
                RemoteControlUtils::toString);
    }

    @GET
    @Path("remoteControl/test/waitCancel")
    @NeedsAuthority("ADMIN")
    public Map<String, Object> remoteControlTestWaitCancel(@QueryParam("qualifier") String qualifier,
                                                           @QueryParam("instance") String instance,
                                                           @QueryParam("wait") Long wait,
                                                           @QueryParam("sleep") Long sleep)
            throws InterruptedException {
        // Starts the same wait command, blocks this request thread for sleep milliseconds (10000
        // when absent), then cancels the future with interruption, so the reported result is that
        // of a cancelled future unless the command completed during the sleep.
        final CompletableFuture<byte[][]> future = remoteControl.request(qualifier, instance,
                "wait", (wait != null ? RemoteControlUtils.getBytes(wait.toString()) : RemoteControlUtils.getBytes()));
        Thread.sleep(sleep != null ? sleep : 10000);
        future.cancel(true);

        return RemoteControlUtils.result(future, RemoteControlUtils::toString);
    }
}
