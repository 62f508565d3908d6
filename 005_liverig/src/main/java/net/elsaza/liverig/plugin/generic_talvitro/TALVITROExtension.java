/*
 * Declares the liverig-generic-talvitro extension type, an input in the integration area whose JSON
 * config text is parsed into TALVITROExtensionConfig. Registering hands the config's create method
 * to SafeElement together with the Live instance and qualifier. Testing delegates to the config,
 * whose test always reports OK.
 */
package net.elsaza.liverig.plugin.generic_talvitro;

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

public class TALVITROExtension implements ExtensionType<TALVITROExtensionConfig> {
    private final Live live;

    TALVITROExtension(Live live) {
        this.live = live;
    }

    @Override
    public String typename() {
        return "liverig-generic-talvitro";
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
    public ElementHandle register(ExtensionQualifier qualifier, TALVITROExtensionConfig config) throws Exception {
        // config::create takes a PrefixedLive and a qualifier, so SafeElement supplies the
        // prefixed Live. The SOAP endpoint is only published when this callback runs.
        return SafeElement.create(live, qualifier, config::create);
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, TALVITROExtensionConfig config) throws Exception {
        return config.test(qualifier);
    }

    @Override
    public TALVITROExtensionConfig parseConfig(String config) throws Exception {
        // This is the only construction path shown for TALVITROExtensionConfig, and its private
        // fields are filled from this JSON text.
        return LiveJson.fromJson(config, TALVITROExtensionConfig.class);
    }
}
