/*
 * Describes an input extension of type "liverig-pifetcher" in the integration area to the host.
 * Configuration text is read by LiveJson into PIFetcherExtensionConfig, register hands the
 * config's create method to SafeElement.create, and test asks the config itself for a state.
 */
package net.elsaza.liverig.plugin.pifetcher;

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

public class PIFetcherExtension implements ExtensionType<PIFetcherExtensionConfig> {
    private final Live live;

    public PIFetcherExtension(Live live) {
        this.live = live;
    }

    @Override
    public String typename() {
        return "liverig-pifetcher";
    }

    @Override
    public Set<ExtensionRole> roles() {
        return ExtensionRole.INPUT.asSet();
    }

    @Override
    public ExtensionArea area() {
        return ExtensionArea.INTEGRATION;
    }

    @Override
    public ElementHandle register(ExtensionQualifier qualifier, PIFetcherExtensionConfig config) throws Exception {
        // config::create is passed as a method reference and is not called here.
        return SafeElement.create(live, qualifier, config::create);
    }

    @Override
    public ElementState test(ExtensionQualifier qualifier, PIFetcherExtensionConfig config) throws Exception {
        return config.test(qualifier);
    }

    @Override
    public PIFetcherExtensionConfig parseConfig(String config) {
        // Errors in the text surface from LiveJson.fromJson; nothing is validated here.
        return LiveJson.fromJson(config, PIFetcherExtensionConfig.class);
    }
}
