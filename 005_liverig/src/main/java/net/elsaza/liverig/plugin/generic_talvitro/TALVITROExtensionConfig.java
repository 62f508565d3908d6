/*
 * Holds the parsed configuration of one TALVITRO input: the SOAP endpoint address, the logs to
 * expose, user passwords and an anonymous flag. Accessors turn missing values into empty strings
 * or empty collections and return read-only views, so callers never get null from them. create
 * builds a TALVITROServerConfig from the logs and publishes a SOAP endpoint that serves it, with
 * basic authentication from the users map unless anonymous is set. The nested Log, Curve and User
 * types describe each exposed log, its curves and the credentials, and EventMode chooses how
 * incoming data becomes events.
 */
package net.elsaza.liverig.plugin.generic_talvitro;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.ws.Endpoint;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.EventLobby;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.PrefixedLive;
import net.elsaza.live.ValidationBuilder;
import com.google.common.base.Strings;
import net.elsaza.liverig.util.ContextClassLoaderAutoCloseable;
import net.elsaza.liverig.talvitro.BasicAuthenticationHandler;
import net.elsaza.liverig.talvitro.StoreSoapPortService;
import net.elsaza.liverig.talvitro.server.TALVITROServer;

class TALVITROExtensionConfig implements ExtensionConfig {
    private String endpoint;
    private List<Log> logs;
    private Map<String,User> users;
    private Boolean anonymous;

    public String endpoint() {
        // The address is trimmed before it reaches Endpoint.publish. A null endpoint becomes the
        // empty string, and that is the value validate hands to requiredValue.
        return Strings.nullToEmpty(endpoint).trim();
    }

    public List<Log> logs() {
        return logs != null ? Collections.unmodifiableList(logs) : Collections.emptyList();
    }

    public Map<String, User> users() {
        return users != null ? Collections.unmodifiableMap(users) : Collections.emptyMap();
    }

    public User user(String username) {
        return users().get(username);
    }

    /**
     * Serves as the password lookup for basic authentication. An unknown user yields null, while a
     * known user with no password yields an empty string.
     */
    public String userPassword(String username) {
        User u = user(username);
        if (u == null) return null;
        return u.password();
    }

    public boolean anonymous() {
        // A null flag, meaning the key was absent, counts as false, so authentication is applied
        // by default.
        return Boolean.TRUE.equals(anonymous);
    }

    @Override
    public String summarize() {
        return endpoint();
    }

    @Override
    public Set<ExtensionRole> roles() {
        return Collections.singleton(ExtensionRole.INPUT);
    }

    @Override
    public ValidationBuilder validate(ValidationBuilder builder) {
        return builder
                .requiredValue(endpoint(), "endpoint")
                ;
    }

    public ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
        EventLobby lobby = live.engine().getEventLobby();
        // The plugin version string is passed along so it can be reported as the server version in
        // the capabilities.
        TALVITROServerConfig config = new TALVITROServerConfig(logs(), lobby, qualifier, live.pluginVersion().toString());

        String address = endpoint();
        // publishEndpoint has already published the endpoint by the time describeAction receives
        // the description and the closeable that stops it.
        live.describeAction("Listening on SOAP endpoint " + address, publishEndpoint(address, qualifier.fullQualifier(), config));

        return new ElementHandle.Default(live);
    }

    private AutoCloseable publishEndpoint(String address, String realm, TALVITROServerConfig config) throws Exception {
        // The context class loader is switched to the loader of StoreSoapPortService while the
        // endpoint is created and published, then restored when the try block closes.
        try(ContextClassLoaderAutoCloseable ccl = new ContextClassLoaderAutoCloseable(StoreSoapPortService.class.getClassLoader())){
            // create the new endpoint
            Endpoint endpoint = Endpoint.create(new StoreSoapPortService(new TALVITROServer(config)));

            // unless anonymous login is enabled, apply basic authentication for all resources
            if (!anonymous())
                new BasicAuthenticationHandler(realm, this::userPassword).addToHandlerChainOf(endpoint);

            // publish the endpoint and return a closeable to stop it
            endpoint.publish(address);
            // The method reference is returned, not invoked, so the endpoint keeps running until
            // the caller closes it.
            return endpoint::stop;
        }
    }

    public ElementState test(ExtensionQualifier qualifier) throws Exception {
        // Always reports OK without checking the endpoint address or any connection.
        return ElementState.OK;
    }

    /**
     * One log to expose over TALVITRO, placed under a well name and a wellbore name. Only logs that
     * pass isValid are listed or accept appended data.
     */
    public static class Log {
        private String nameWell;

        private String nameWellbore;

        private String name;
        private String event_type;
        private String event_mode;
        private Boolean event_uom;

        private String indexType;
        private String indexCurve;

        private Map<String, Curve> curves;
        /**
         * Extra key-value pairs copied into every event for this log.
         */
        private Map<String, Object> extra;

        /**
         * Requires every field except extra, and requires the index curve to be among the
         * configured curves. The null check on event_mode comes before parsing because fromString
         * would fail on null. For example, "Row" passes because it is upper-cased, while "rows"
         * fails valueOf and makes the log invalid.
         */
        public boolean isValid() {
            if (Strings.isNullOrEmpty(nameWell)) return false;
            if (Strings.isNullOrEmpty(nameWellbore)) return false;
            if (Strings.isNullOrEmpty(name)) return false;
            if (Strings.isNullOrEmpty(event_type)) return false;
            if (Strings.isNullOrEmpty(event_mode)) return false;
            if(event_uom == null) return false;
            if (Strings.isNullOrEmpty(indexType)) return false;
            if (Strings.isNullOrEmpty(indexCurve))  return false;
            if (!curves().containsKey(indexCurve)) return false;

            try {
                EventMode.fromString(event_mode);
            }
            catch (IllegalArgumentException notValid){
                return false;
            }

            return true;
        }

        public String nameWell() {
            return Strings.nullToEmpty(nameWell).trim();
        }

        public String nameWellbore() {
            return Strings.nullToEmpty(nameWellbore).trim();
        }

        public String name() {
            return Strings.nullToEmpty(name).trim();
        }

        public String event_type() {
            return Strings.nullToEmpty(event_type).trim();
        }

        /**
         * Parses on every call. An unknown mode throws IllegalArgumentException, so call this only
         * on logs that passed isValid.
         */
        public EventMode event_mode(){
            return EventMode.fromString(event_mode);
        }

        public boolean event_uom() {
            // Null counts as false, although isValid already rejects any log whose event_uom is
            // null.
            return Boolean.TRUE.equals(event_uom);
        }

        public String indexType() {
            return Strings.nullToEmpty(indexType).trim();
        }

        public String indexCurve() {
            return Strings.nullToEmpty(indexCurve).trim();
        }

        public Map<String, Curve> curves() {
            return curves != null ? Collections.unmodifiableMap(curves) : Collections.emptyMap();
        }

        public Map<String, Object> extra() {
            return extra != null ? Collections.unmodifiableMap(extra) : Collections.emptyMap();
        }
    }

    /**
     * Per-mnemonic settings. unit is the fallback when incoming data carries no unit, and
     * typeLogData selects the value conversion: double, long or date time.
     */
    public static class Curve {
        private String unit;
        private String typeLogData;

        public String unit() {
            return Strings.nullToEmpty(unit).trim();
        }

        public String typeLogData() {
            return Strings.nullToEmpty(typeLogData).trim();
        }
    }

    /**
     * Only the password is stored here; the username is this entry's key in the users map.
     */
    public static class User {
        private String password;

        public String password() {
            // The password is trimmed and never null, so userPassword signals an unknown user only
            // through null.
            return Strings.nullToEmpty(password).trim();
        }
    }

    /**
     * Chooses how appended data becomes events: ROW emits one event per appended row with every
     * mnemonic as a field, and VALUE emits one event per mnemonic.
     */
    public enum EventMode {
        ROW, VALUE;

        @Override
        public String toString() {
            // Prints the constant in lower case, so ROW becomes "row".
            return name().toLowerCase(Locale.ROOT);
        }

        public static EventMode fromString(String string) throws IllegalArgumentException {
            // Upper-cases with the root locale so parsing does not depend on the default locale.
            // For example, "value" maps to VALUE.
            return EventMode.valueOf(string.toUpperCase(Locale.ROOT));
        }
    }
}
