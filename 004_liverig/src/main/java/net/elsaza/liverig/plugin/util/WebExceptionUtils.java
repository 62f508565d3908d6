/*
 * Builds JAX-RS exceptions whose response body is a JSON object with a single message field.
 */
package net.elsaza.liverig.plugin.util;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.elsaza.liverig.plugin.guava.collect.ImmutableMap;

public class WebExceptionUtils {
    /**
     * For example, BAD_REQUEST with "Invalid asset id" yields a 400 response with body {"message":
     * "Invalid asset id"}.
     */
    public static WebApplicationException webException(Response.Status status, String reason) {
        return new WebApplicationException(
                Response.status(status).entity(ImmutableMap.of("message", reason)).type(MediaType.APPLICATION_JSON_TYPE).build()
        );
    }
}
