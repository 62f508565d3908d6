/*
 * Describes the liverig-simplerest extension type to the engine: an output in the integration area
 * whose JSON config is parsed into SimpleRestExtensionConfig. Registering wraps the config's
 * create method in a SafeElement, and testing delegates to the config itself.
 */
package net.elsaza.liverig.plugin.simplerest;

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

public class SimpleRestExtension implements ExtensionType<SimpleRestExtensionConfig> {
    private final Live live;

    public SimpleRestExtension(Live live) {
        this.live = live;
    }

    @Override
    public String typename() {
        return "liverig-simplerest";
    }

    @Override
    public Set<ExtensionRole> roles() {
        return ExtensionRole.OUTPUT.asSet();
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.INTEGRATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier qualifier, SimpleRestExtensionConfig config) throws Exception {
        // config::create is passed uncalled, so construction of the element is left to
        // SafeElement.create.
        return SafeElement.create(live, qualifier, config::create);
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, SimpleRestExtensionConfig config) throws Exception {
        return config.test(qualifier);
    }

    @Override
    public SimpleRestExtensionConfig parseConfig(String config) {
        return LiveJson.fromJson(config, SimpleRestExtensionConfig.class);
    }
}
