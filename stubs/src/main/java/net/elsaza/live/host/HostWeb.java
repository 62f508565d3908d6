/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the web services,
 * each JAX-RS resource (Jersey) mounted at /PATH on an embedded Jetty listening on 127.0.0.1. The
 * user of a request comes from Basic auth against the stored users; a service added with addService
 * needs a logged user, one added with addOpenService does not and leaves to it a Basic login that
 * is not a stored user's. A method marked @NeedsAuthority needs one of its permissions (or ADMIN,
 * or a superuser).
 */
package net.elsaza.live.host;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.Response;

import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.model.User;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

class HostWeb {
    /**
     * Jersey warns that each resource instance, whose class carries @Consumes/@Produces, is no
     * provider; it is served as a resource all the same.
     */
    private static final java.util.logging.Logger JERSEY_PROVIDERS =
            java.util.logging.Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");

    static {
        JERSEY_PROVIDERS.setLevel(java.util.logging.Level.SEVERE);
    }

    private final Server server;
    private final ContextHandlerCollection contexts = new ContextHandlerCollection();
    private final HostEntities entities;
    private final HostAuth auth;

    HostWeb(int port, HostEntities entities, HostAuth auth) {
        this.server = new Server(new InetSocketAddress("127.0.0.1", port));
        this.server.setHandler(contexts);
        this.entities = entities;
        this.auth = auth;
    }

    void start() throws Exception {
        server.start();
    }

    void stop() throws Exception {
        server.stop();
    }

    int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /**
     * Mounts the resource at /PATH; the returned Runnable removes it.
     */
    Runnable add(String path, Object resource, boolean open) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/" + path.replaceAll("^/+|/+$", ""));
        handler.setAllowNullPathInfo(true);
        ResourceConfig config = new ResourceConfig()
                .register(resource)
                .register(new GsonProvider())
                .register((DynamicFeature) this::authority);
        handler.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        handler.addFilter(new FilterHolder(new Login(open)), "/*", EnumSet.of(DispatcherType.REQUEST));
        contexts.addHandler(handler);
        try {
            handler.start();
        } catch (Exception e) {
            contexts.removeHandler(handler);
            throw new IllegalStateException("Cannot mount web service " + path, e);
        }
        return () -> {
            contexts.removeHandler(handler);
            try {
                handler.stop();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot remove web service " + path, e);
            }
        };
    }

    /**
     * Checks @NeedsAuthority (on the method, else on its class) against the logged user.
     */
    private void authority(ResourceInfo resourceInfo, FeatureContext context) {
        NeedsAuthority needs = resourceInfo.getResourceMethod().getAnnotation(NeedsAuthority.class);
        if (needs == null)
            needs = resourceInfo.getResourceClass().getAnnotation(NeedsAuthority.class);
        if (needs == null)
            return;
        String[] permissions = needs.value();
        context.register((javax.ws.rs.container.ContainerRequestFilter) request -> {
            if (!HostAuth.allows(auth.currentUser(), permissions))
                request.abortWith(Response.status(Response.Status.FORBIDDEN).build());
        });
    }

    /**
     * Sets the user of the request (and its principal) from Basic auth for the time of the request.
     */
    private class Login implements Filter {
        private final boolean open;

        Login(boolean open) {
            this.open = open;
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            User user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? entities.login(credentials[0], credentials[1]) : null;
                if (user == null && !open) {
                    unauthorized((HttpServletResponse) response);
                    return;
                }
            } else if (!open) {
                unauthorized((HttpServletResponse) response);
                return;
            }
            auth.setCurrentUser(user);
            String name = user == null ? null : user.getUsername();
            try {
                chain.doFilter(name == null ? request : new HttpServletRequestWrapper((HttpServletRequest) request) {
                    @Override
                    public java.security.Principal getUserPrincipal() {
                        return () -> name;
                    }

                    @Override
                    public String getRemoteUser() {
                        return name;
                    }
                }, response);
            } finally {
                auth.setCurrentUser(null);
            }
        }

        private void unauthorized(HttpServletResponse response) throws IOException {
            response.setHeader("WWW-Authenticate", "Basic realm=\"live\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }

        @Override
        public void destroy() {
        }
    }
}
