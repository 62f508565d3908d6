/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a kind of extension,
 * kept by its typename; the host starts its instances from JSON configs.
 */
package net.elsaza.live;

import java.util.Set;

public interface ExtensionType<C extends ExtensionConfig> {
    String typename();

    Set<ExtensionRole> roles();

    ExtensionArea area();

    ElementHandle register(ExtensionQualifier qualifier, C config) throws Exception;

    ElementState test(ExtensionQualifier qualifier, C config) throws Exception;

    C parseConfig(String json) throws Exception;
}
