/*
 * Offers an admin-only form POST endpoint that lists the points of a data server located by path.
 * Each call builds a new HTTP client with the given credentials, timeout, and a user agent
 * carrying the live and plugin versions. It then resolves the server's web id and fetches one page
 * of its points, blocking on each future for up to the timeout.
 */
package net.elsaza.liverig.plugin.pifetcher;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import net.elsaza.live.Live;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.UseProxy;
import net.elsaza.liverig.util.httpclient.HttpClientFactory;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

@UseProxy
@Path("/")
@Produces("application/json")
public class DataServerService {

    private final String liveVersion;
    private final String pluginVersion;

    /**
     * No-argument constructor: both versions stay null and are passed as null when the user agent
     * is set.
     */
    public DataServerService() {
        liveVersion = null;
        pluginVersion = null;
    }

    public DataServerService(Live live) {
        this.liveVersion = live.liveVersion().toString();
        this.pluginVersion = live.pluginVersion().toString();
    }

    @POST
    @Path("getpoints")
    @NeedsAuthority("ADMIN")
    public Map getPoints(@FormParam("base") String base,
                         @FormParam("path") String path,
                         @FormParam("username") String username,
                         @FormParam("password") String password,
                         @FormParam("timeout") @DefaultValue("15000") long timeout,
                         @FormParam("nameFilter") @DefaultValue("*") String nameFilter,
                         @FormParam("startIndex") @DefaultValue("0") String startIndex,
                         @FormParam("maxCount") @DefaultValue("1000") String maxCount) throws Exception {
        // The timeout is in milliseconds and is used both for the HTTP client and for each future
        // wait. Math.toIntExact throws ArithmeticException for values beyond int range, such as
        // 3000000000.
        HttpClientBuilder builder = HttpClientFactory.httpClientBuilder(username, password, Math.toIntExact(timeout));
        builder = HttpClientFactory.setUserAgent(builder, liveVersion, pluginVersion);
        // try-with-resources closes the client after each request, so no connection is shared
        // between calls.
        try (CloseableHttpClient httpClient = builder.build()) {
            PIWebApiClient client = new PIWebApiClient(httpClient, PIWebApiClient.baseUri(base),
                    MoreExecutors.newDirectExecutorService());
            try {
                // Two sequential waits, first the web id lookup and then the points query, each
                // may use the full timeout. A 15000 ms timeout can therefore block for about 30
                // seconds. Filter and paging values are passed as query parameters exactly as
                // received.
                String webId = client.getWebIdByPath("dataservers", path).get(timeout, TimeUnit.MILLISECONDS);
                return (Map) client.get("dataservers/" + webId + "/points",
                        ImmutableMap.of("nameFilter", nameFilter, "startIndex", startIndex, "maxCount", maxCount))
                        .get(timeout, TimeUnit.MILLISECONDS);
            } finally {
                // Runs even after a failure or timeout, so the client leaves no per-thread context
                // behind on this request thread.
                client.removeCurrentThreadContext();
            }
        }
    }

}
