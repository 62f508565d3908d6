/*
 * Deprecated REST endpoint that returns the latest depth for an event type as {"last_depth":
 * value}. It runs one synchronous query: the well name is looked up from the rig event type,
 * events are read from timestamp 0 with the reversed flag, and depth_value is rounded up with
 * ceil. The first non-empty event fills the result.
 */
package net.elsaza.liverig.plugin.wells.depth;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import net.elsaza.live.Live;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.Query;
import net.elsaza.live.QueryEvent;
import net.elsaza.live.UseProxy;
import net.elsaza.live.util.RemoteHostUtils;
import net.elsaza.live.util.SyncQuery;
import net.elsaza.pipes.util.Escapes;

@UseProxy
@Path("/")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Deprecated
public class CurrentDepthService {
    private final Live.Engine engine;

    /**
     * Leaves the engine null.
     */
    public CurrentDepthService() {
        this(null);
    }

    public CurrentDepthService(Live.Engine engine) {
        this.engine = engine;
    }

    @GET
    @Path("lastDepth/{type}")
    @NeedsAuthority("DASHBOARDS")
    public Map<String, ?> lastDepth(@PathParam("type") String type, @Context HttpServletRequest context) throws Exception {
        // Holds the first depth value; compareAndSet means only the first non-empty event sets it
        // and counts down the latch.
        final AtomicReference<Object> depth_value = new AtomicReference<>();

        // The type is escaped with formatString both inside the lookup and where it is used as the
        // event type source.
        Query query = new Query(
                "def @@well_name:\n"
                        + "  const(lookup.rig_event_type_well_name.get(" + Escapes.formatString(type) + "));\n"
                        + Escapes.formatString(type) + " well_name!:@@well_name .timestamp:depth_value .flags:'reversed,noasync,nocount' \n"
                        + "=> depth_value#:ceil as depth_value\n"
        )
                .span("since ts 0 #partial='1'")
                .description(String.format((Locale) null, "(%s) %s depth", RemoteHostUtils.makeHost(context), type))
                .listenWith(new SyncQuery.Listener() {
                    @Override
                    public void onEvent(QueryEvent event, boolean history, CountDownLatch latch) {
                        if (!event.isEmpty()) {
                            Map<String, Object> map = (Map<String, Object>) event.get(0);
                            if (depth_value.compareAndSet(null, map.get("depth_value")))
                                latch.countDown();
                        }
                    }
                })
                .forceSyncListener();

        SyncQuery.runSyncQueries(engine, query);

        Map<String, Object> result = new HashMap<>();
        // Stays null if no non-empty event was delivered.
        result.put("last_depth", depth_value.get());
        return result;
    }
}
