/*
 * Builds a WebApplicationException whose response has the given status and a JSON body with a
 * single message field holding the reason.
 */
package net.elsaza.liverig.plugin.util;

import com.google.common.collect.ImmutableMap;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class WebExceptionUtils {
    public static WebApplicationException webException(Response.Status status, String reason) {
        return new WebApplicationException(Response.status(status)
                .entity(ImmutableMap.of("message", reason))
                .type(MediaType.APPLICATION_JSON_TYPE).build());
    }

}
