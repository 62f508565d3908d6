/*
 * Serves time-ranged query results for configured assets as a streamed JSON array over HTTP. A GET
 * on query/{eventType} fills missing parameters from SimpleRestExtensionConfig defaults,
 * authenticates the caller, finds the asset with that event type and hands off to the private get,
 * which builds a Query from the asset's configured query text and runs it synchronously against
 * the engine while the response body is written. Events go straight to the output through one
 * shared Gson instance, and listener errors reach the writing code through an AtomicReference.
 */
package net.elsaza.liverig.plugin.simplerest;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.util.RemoteHostUtils;
import net.elsaza.live.util.SyncQuery;
import com.google.common.base.Throwables;
import net.elsaza.pipes.time.Clock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class AssetRestService {
    private static final Gson GSON = LiveJson.create();
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleRestService.class);
    private final SimpleRestExtensionConfig config;
    private final Live.Engine engine;
    private final Clock clock;

    public AssetRestService() {
        this(null, null);
    }

    public AssetRestService(SimpleRestExtensionConfig config, Live live) {
        this.config = config;
        this.engine = live != null ? live.engine() : null;
        this.clock = live != null ? live.time().clock() : null;
    }

    @GET
    @Path("query/{eventType}")
    public Response get(@PathParam("eventType") String eventType,
                        @Context HttpHeaders httpHeaders,
                        @QueryParam("start") Long start,
                        @QueryParam("end") Long end,
                        @QueryParam("resolution") Long resolution,
                        @QueryParam("window") Long window,
                        @Context HttpServletRequest request) {
        // Missing bounds come from the clock: an absent end becomes now, and start defaults to end
        // minus the default interval, so end=1000 with an interval of 600 gives start=400.
        if (end == null)
            end = clock.now();
        if (start == null)
            start = end - config.getDefaultInterval();
        // Authentication and asset lookup run here, before any output, so their failures become
        // plain 401, 403 or 404 responses.
        return get(
                authenticate(httpHeaders, request),
                RemoteHostUtils.getRemoteHost(request),
                getAsset(eventType),
                start,
                end,
                resolution != null ? resolution : config.getDefaultResolution(),
                window != null ? window : config.getDefaultWindow()
        );
    }

    private Response get(String username,
                         String hostname,
                         SimpleRestExtensionConfig.Asset asset,
                         long start,
                         long end,
                         long resolution,
                         long window) {
        // A zero or negative resolution, or a negative window, is rejected with 400; a window of
        // zero is allowed.
        if (resolution <= 0 || window < 0)
            throw new WebApplicationException(Response.Status.BAD_REQUEST);

        LOGGER.info("Query {} from {} at {} start:{} end:{} resolution:{} window:{}",
                asset.getEventType(), username, hostname, start, end, resolution, window);
        // The lambda runs when the framework writes the response body, so the query executes
        // during streaming, after this method has returned the response.
        return Response.ok((StreamingOutput) output -> {
            JsonWriter writer = GSON.newJsonWriter(new BufferedWriter(new OutputStreamWriter(output,StandardCharsets.UTF_8)));
            writer.beginArray();

            AtomicReference<Exception> exception = new AtomicReference<>();

            // The span clause is built from the epoch values, e.g. start=400 and end=1000 give
            // "from ts 400 to ts 1000"; the description records asset, user and host.
            Query query = new Query(config.getQueryFor(asset, resolution, window))
                    .span("from ts " + start + " to ts " + end)
                    .preloadWindow()
                    .description("simplerest " + asset.getEventType() + " (" + username + " at " + hostname + ')')
                    .listenWith(new SyncQuery.Listener() {
                        @Override
                        public void onEvent(QueryEvent event, boolean history, CountDownLatch latch) {
                            // Each map in the event is written in place as one array element. On a
                            // failure the exception is stored and the latch counted down, and it
                            // is rethrown after runSyncQueries returns.
                            try {
                                for (Map evt : event)
                                    GSON.toJson(evt, evt.getClass(), writer);
                            } catch (Exception e) {
                                exception.set(e);
                                latch.countDown();
                            }

                        }
                    });
            try {
                SyncQuery.runSyncQueries(engine, query);
            } catch (Exception e) {
                // The interrupt flag is restored before rethrowing; IOException,
                // WebApplicationException and unchecked exceptions pass through unchanged, and
                // anything else is wrapped in a WebApplicationException.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Throwables.propagateIfPossible(e, IOException.class, WebApplicationException.class);
                throw new WebApplicationException(e);
            }

            Exception e = exception.get();
            if (e != null) {
                Throwable cause = e.getCause();
                // Gson wraps writer failures in JsonIOException; unwrapping it rethrows the
                // underlying IOException as itself.
                if (e instanceof JsonIOException && cause instanceof IOException)
                    throw (IOException)cause;
                Throwables.propagateIfPossible(e, IOException.class, WebApplicationException.class);
                throw new WebApplicationException(e);
            }
            // The array is closed and flushed only on success, so a failed query leaves the body
            // as an unterminated array.
            writer.endArray();
            writer.flush();
        }, MediaType.APPLICATION_JSON_TYPE).build();
    }

    private String authenticate(String username,
                                String password,
                                HttpServletRequest request) {
        if (!config.getOpen())
            return authenticate(request);

        if (config.getAnonymous())
            return "<anonymous>";
        
        if (username == null || password == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);

        SimpleRestExtensionConfig.User user = config.getUser(username);
        if (user != null && !user.getPassword().isEmpty() && MessageDigest.isEqual(
                user.getPassword().getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8)))
            return username;

        throw new WebApplicationException(Response.Status.FORBIDDEN);
    }

    /**
     * When the config is not open, the servlet container's principal decides; when open and
     * anonymous, every caller is accepted as "<anonymous>". Otherwise exactly one Authorization
     * header starting with "Basic " is required, or the answer is 401 with a Basic challenge.
     */
    private String authenticate(HttpHeaders httpHeaders, HttpServletRequest request) {
        if (!config.getOpen())
            return authenticate(request);

        if (config.getAnonymous())
            return "<anonymous>";

        List<String> authorizationHeaders = httpHeaders.getRequestHeader("Authorization");
        String authorizationHeader;
        if (authorizationHeaders == null || authorizationHeaders.size() != 1 ||
                !(authorizationHeader = authorizationHeaders.get(0)).startsWith("Basic "))
            throw authenticateException(Response.Status.UNAUTHORIZED);

        String plain = new String(Base64.getDecoder().decode(authorizationHeader.substring("Basic ".length())),
                StandardCharsets.UTF_8);
        // The decoded text is split at the first colon only, so "alice:pa:ss" yields user "alice"
        // and password "pa:ss", while text without a colon gives 403.
        String[] userpass = plain.split(":", 2);
        if (userpass.length != 2)
            throw authenticateException(Response.Status.FORBIDDEN);

        SimpleRestExtensionConfig.User user = config.getUser(userpass[0]);
        // A user whose stored password is empty never matches; the comparison uses
        // MessageDigest.isEqual on the UTF-8 bytes of both strings.
        if (user != null && !user.getPassword().isEmpty() && MessageDigest.isEqual(
                user.getPassword().getBytes(StandardCharsets.UTF_8),
                userpass[1].getBytes(StandardCharsets.UTF_8)))
            return userpass[0];

        throw authenticateException(Response.Status.FORBIDDEN);
    }

    /**
     * Adds the WWW-Authenticate header naming the Basic realm and UTF-8 charset to the given
     * status.
     */
    private static WebApplicationException authenticateException(Response.Status status) {
        throw new WebApplicationException(Response.status(status).
                header("WWW-Authenticate", "Basic realm=\"liverig-simplerest\", charset=\"UTF-8\"").build());
    }

    private static String authenticate(HttpServletRequest request) {
        // With no principal from the container the request is refused with 403.
        Principal userPrincipal = request.getUserPrincipal();
        if (userPrincipal == null)
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        return userPrincipal.getName();
    }

    private SimpleRestExtensionConfig.Asset getAsset(String eventType) {
        // The first configured asset whose event type equals the path segment wins; none gives
        // 404.
        return config.getAssets()
                .stream()
                .filter(config -> config.getEventType().equals(eventType))
                .findFirst()
                .orElseThrow(() -> new WebApplicationException(Response.Status.NOT_FOUND));
    }
}
