/*
 * Describes the liverig-talvitro extension type to the engine. It declares an output role in the
 * integration area, binds a JSON config string to TALVITROExtensionConfig, and turns a config into
 * a running element. The standard curves and rig registry given at construction are handed on to
 * every element that register creates.
 */
package net.elsaza.liverig.plugin.talvitro;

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
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.rigs.RigRegistry;

/**
 * Output-only integration extension. It parses JSON configs and turns them into running TALVITRO
 * elements.
 */
public class TALVITROExtension implements ExtensionType<TALVITROExtensionConfig> {
    private final Live live;
    private final StandardCurves standardCurves;
    private final RigRegistry rigRegistry;

    /**
     * Package-private; Main.start creates the instance that it adds to the engine.
     */
    TALVITROExtension(Live live, StandardCurves standardCurves, RigRegistry rigRegistry) {
        this.live = live;
        this.standardCurves = standardCurves;
        this.rigRegistry = rigRegistry;
    }

    @Override
    public String typename() {
        return "liverig-talvitro";
    }

    @Override
    public Set<ExtensionRole> roles() {
        return Collections.singleton(ExtensionRole.OUTPUT);
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.INTEGRATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier qualifier, TALVITROExtensionConfig config) throws Exception {
        // The element is built inside SafeElement.create, which supplies the prefixed value and
        // qualifier that are passed on to config.create together with the shared curves and
        // registry.
        return SafeElement.create(live, qualifier, (prefixed, qual) ->
                config.create(prefixed, qual, standardCurves, rigRegistry));
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, TALVITROExtensionConfig config) throws Exception {
        // Testing is left entirely to the config, and no element is created here.
        return config.test(qualifier);
    }

    @Override
    public TALVITROExtensionConfig parseConfig(String config) throws Exception {
        // The config string is JSON and is bound directly to TALVITROExtensionConfig.
        return LiveJson.fromJson(config, TALVITROExtensionConfig.class);
    }
}
