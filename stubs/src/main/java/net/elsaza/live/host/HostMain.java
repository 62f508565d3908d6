/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the host's part.
 *
 *   java net.elsaza.live.host.HostMain PLUGIN_CLASS[,PLUGIN_CLASS2...] EXTENSIONS_DIR [PORT]
 *
 * creates the platform, serves its web services on 127.0.0.1:PORT (0 or none: any free port; the
 * port and base URL are printed), starts each LivePlugin in order, then starts one extension
 * instance per EXTENSIONS_DIR/*.json file (in name order), each
 *   {"typename": "liverig-server", "qualifier": "main", "config": {...}}
 * and runs until stopped. The instances are stored as Extension rows before the plugins start, as
 * a platform that keeps them would have them. A superuser is created from LIVE_ADMIN_USER
 * (default "admin") and LIVE_ADMIN_PASSWORD (when unset, a random password is printed).
 * start(...) does the same in-process and returns the running host.
 */
package net.elsaza.live.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.elsaza.live.ElementHandle;
import net.elsaza.live.Live;
import net.elsaza.live.LivePlugin;
import net.elsaza.live.Lookup;
import net.elsaza.live.LookupTable;
import net.elsaza.live.model.Extension;
import net.elsaza.live.model.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostMain implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostMain.class);

    private final Host host;
    private final List<HostLive> plugins = new ArrayList<>();
    private final List<ElementHandle> extensions = new ArrayList<>();

    private HostMain(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: HostMain PLUGIN_CLASS[,PLUGIN_CLASS2...] EXTENSIONS_DIR [PORT]");
            System.exit(2);
        }
        String adminUser = System.getenv().getOrDefault("LIVE_ADMIN_USER", "admin");
        String adminPassword = System.getenv("LIVE_ADMIN_PASSWORD");
        if (adminPassword == null) {
            byte[] random = new byte[12];
            new SecureRandom().nextBytes(random);
            adminPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            System.out.println("Admin user " + adminUser + ", password " + adminPassword);
        }
        HostMain running = start(Arrays.asList(args[0].split(",")), Paths.get(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0, adminUser, adminPassword);
        System.out.println("Listening on port " + running.port() + ", base URL " + running.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(running::close));
        new CountDownLatch(1).await();
    }

    /**
     * Starts the host in-process, with the superuser adminUser (none when null).
     */
    public static HostMain start(List<String> pluginClasses, Path extensionsDir, int port,
                                 String adminUser, String adminPassword) throws Exception {
        HostMain running = new HostMain(new Host(port));
        try {
            running.run(pluginClasses, extensionsDir, adminUser, adminPassword);
        } catch (Exception | Error e) {
            running.close();
            throw e;
        }
        return running;
    }

    private void run(List<String> pluginClasses, Path extensionsDir, String adminUser, String adminPassword)
            throws Exception {
        host.web.start();
        if (adminUser != null)
            host.entities.save(new User(host.entities.nextId(User.class), adminUser, adminPassword, true));

        List<JsonObject> instances = new ArrayList<>();
        for (Path file : jsonFiles(extensionsDir)) {
            String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            JsonObject instance = JsonParser.parseString(json).getAsJsonObject();
            instances.add(instance);
            host.entities.save(new Extension(host.entities.nextId(Extension.class),
                    instance.get("typename").getAsString(), config(instance), true));
        }

        for (String pluginClass : pluginClasses) {
            Class<?> cls = Class.forName(pluginClass.trim());
            String version = cls.getPackage() != null && cls.getPackage().getImplementationVersion() != null
                    ? cls.getPackage().getImplementationVersion() : "dev";
            HostLive live = new HostLive(host, cls.getName(), version);
            plugins.add(live);
            LOGGER.info("Starting plugin {}", cls.getName());
            ((LivePlugin) cls.getDeclaredConstructor().newInstance()).start(live);
        }

        for (JsonObject instance : instances) {
            String typename = instance.get("typename").getAsString();
            String qualifier = instance.get("qualifier").getAsString();
            LOGGER.info("Starting extension {} {}", typename, qualifier);
            extensions.add(host.startExtension(typename, qualifier, config(instance)));
        }
    }

    private static List<Path> jsonFiles(Path directory) throws Exception {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.json")) {
            stream.forEach(files::add);
        }
        Collections.sort(files);
        return files;
    }

    private static String config(JsonObject instance) {
        return instance.has("config") ? instance.get("config").toString() : "{}";
    }

    public int port() {
        return host.web.port();
    }

    public String baseUrl() {
        return host.web.baseUrl();
    }

    /**
     * The Live given to the first plugin.
     */
    public Live live() {
        return plugins.get(0);
    }

    /**
     * The lookup of the table a plugin added under that name, null when there is none.
     */
    public Lookup lookup(String name) {
        LookupTable table = host.lookups.get(name);
        return table == null ? null : table.lookup();
    }

    /**
     * What the plugins registered with pipes (instance modules, modules and constructor classes),
     * in order.
     */
    public List<Object> pipes() {
        return new ArrayList<>(host.pipes);
    }

    /**
     * Stops the extension instances, undoes what the plugins registered and stops the server.
     */
    @Override
    public void close() {
        for (int i = extensions.size() - 1; i >= 0; i--)
            extensions.get(i).close();
        extensions.clear();
        for (int i = plugins.size() - 1; i >= 0; i--)
            plugins.get(i).undoAll();
        try {
            host.web.stop();
        } catch (Exception e) {
            LOGGER.warn("Stopping the web server failed", e);
        }
        host.delivery.shutdownNow();
    }
}
