/*
 * Describes the liverig server extension type to Live: its type name, an input role in the
 * integration area, and its configuration parsed from JSON. Registration and testing both delegate
 * to the parsed config, and registration also hands that config the RemoteControlImpl and
 * FingerprintConfig given to the constructor.
 */
package net.elsaza.liverig.plugin.server;

import java.util.Collections;
import java.util.Set;

import net.elsaza.live.ElementHandle;
import net.elsaza.live.ElementState;
import net.elsaza.live.ExtensionArea;
import net.elsaza.live.ExtensionQualifier;
import net.elsaza.live.ExtensionRole;
import net.elsaza.live.ExtensionType;
import net.elsaza.live.Live;
import net.elsaza.live.LiveJson;
import net.elsaza.live.SafeElement;

import org.jetbrains.annotations.NotNull;

public class ServerExtension implements ExtensionType<ServerExtensionConfig> {
    /**
     * Also used as the program name in ServerConfiguration and to build full qualifiers in
     * RemoteControlImpl.
     */
    public static final String TYPENAME = "liverig-server";

    @NotNull
    private final Live live;
    @NotNull
    private final RemoteControlImpl remoteControl;
    @NotNull
    private final FingerprintConfig fingerprintConfig;

    ServerExtension(@NotNull Live live, @NotNull RemoteControlImpl remoteControl, @NotNull FingerprintConfig fingerprintConfig) {
        this.live = live;
        this.remoteControl = remoteControl;
        this.fingerprintConfig = fingerprintConfig;
    }

    @Override
    public String typename() {
        return TYPENAME;
    }

    @Override
    public Set<ExtensionRole> roles() {
        return Collections.singleton(ExtensionRole.INPUT);
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.INTEGRATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier qualifier, ServerExtensionConfig config) throws Exception {
        // Each element created here receives the same remoteControl and fingerprintConfig, so
        // requests through that one RemoteControlImpl can reach servers from every registered
        // qualifier.
        return SafeElement.create(live, qualifier, (prefixed, qual) -> config.create(prefixed, qual, remoteControl, fingerprintConfig));
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, ServerExtensionConfig config) throws Exception {
        // Testing needs only the qualifier; no remote control or fingerprint settings are passed.
        return config.test(qualifier);
    }

    @Override
    public ServerExtensionConfig parseConfig(String config) throws Exception {
        return LiveJson.fromJson(config, ServerExtensionConfig.class);
    }
}
