/*
 * Supplies the HTTP errors the web wrappers throw: NotFound (404), Forbidden (403) and BadRequest
 * (400), each a JAX-RS WebApplicationException that the runtime sends as that status.
 */
package net.elsaza.liverig.plugin.assets;

import java.util.Collections;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public abstract class WebService {

    /**
     * The no-argument constructor sends the status alone, while the message one adds a JSON body
     * such as {"message": "Asset not found."}.
     */
    public static class NotFound extends WebApplicationException {
        public NotFound() {
            super(Response.Status.NOT_FOUND);
        }

        /**
         * Only the throwable's message is kept; the throwable is not attached as the cause.
         */
        public NotFound(Throwable throwable) {
            this(throwable.getMessage());
        }

        public NotFound(String message) {
            super(Response.status(Response.Status.NOT_FOUND)
                    .entity(Collections.singletonMap("message", message))
                    .type(MediaType.APPLICATION_JSON_TYPE).build());
        }
    }

    /**
     * Built the same three ways as NotFound, with status 403.
     */
    public static class Forbidden extends WebApplicationException {
        public Forbidden() {
            super(Response.Status.FORBIDDEN);
        }

        public Forbidden(Throwable throwable) {
            this(throwable.getMessage());
        }

        public Forbidden(String message) {
            super(Response.status(Response.Status.FORBIDDEN)
                    .entity(Collections.singletonMap("message", message))
                    .type(MediaType.APPLICATION_JSON_TYPE).build());
        }
    }

    /**
     * Same three forms with status 400; save wraps failures through the Throwable form.
     */
    public static class BadRequest extends WebApplicationException {
        public BadRequest() {
            super(Response.Status.BAD_REQUEST);
        }

        public BadRequest(Throwable throwable) {
            this(throwable.getMessage());
        }

        public BadRequest(String message) {
            super(Response.status(Response.Status.BAD_REQUEST)
                    .entity(Collections.singletonMap("message", message))
                    .type(MediaType.APPLICATION_JSON_TYPE).build());
        }
    }
}
