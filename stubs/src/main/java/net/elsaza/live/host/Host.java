/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the platform's shared
 * state: stores, lobby, web server, plugin services, extension types, lookups and pipes
 * registrations.
 */
package net.elsaza.live.host;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ExtensionConfig;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.LookupTable;
import net.elsaza.live.ValidationBuilder;
import net.elsaza.live.plugins.annotations.api.AnnotationService;
import net.elsaza.pipes.time.Clock;

class Host {
    final Clock clock = System::currentTimeMillis;
    final HostEntities entities = new HostEntities();
    final HostAuth auth = new HostAuth();
    final HostSettings settings = new HostSettings(entities, auth, clock);
    final ExecutorService delivery = Executors.newCachedThreadPool(threads("queries"));
    final HostEvents events = new HostEvents(delivery, clock);
    final HostWeb web;
    final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    final Map<String, ExtensionType<?>> extensionTypes = new ConcurrentHashMap<>();
    final Map<String, LookupTable> lookups = new ConcurrentHashMap<>();
    final List<Object> pipes = new CopyOnWriteArrayList<>();

    Host(int port) {
        web = new HostWeb(port, entities, auth);
        services.put(AnnotationService.class, new HostAnnotations());
    }

    /**
     * Starts an instance of the extension type: parses and checks its config, then registers it.
     */
    ElementHandle startExtension(String typename, String qualifier, String config) throws Exception {
        ExtensionType<?> type = extensionTypes.get(typename);
        if (type == null)
            throw new IllegalArgumentException("No extension type " + typename);
        return register(type, new ExtensionQualifier(typename, qualifier), config);
    }

    private static <C extends ExtensionConfig> ElementHandle register(
            ExtensionType<C> type, ExtensionQualifier qualifier, String json) throws Exception {
        C config = type.parseConfig(json);
        List<String> missing = config.validate(new ValidationBuilder()).missing();
        if (!missing.isEmpty())
            throw new IllegalArgumentException(qualifier + " lacks " + String.join(", ", missing));
        return type.register(qualifier, config);
    }

    /**
     * Daemon threads named after their role.
     */
    static ThreadFactory threads(String role) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, role + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
