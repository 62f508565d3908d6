/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the parsed config of
 * one extension instance.
 */
package net.elsaza.live;

import java.util.Set;

public interface ExtensionConfig {
    String summarize();

    Set<ExtensionRole> roles();

    ValidationBuilder validate(ValidationBuilder validation);

    default ElementHandle create(PrefixedLive live, ExtensionQualifier qualifier) throws Exception {
        throw new UnsupportedOperationException("create");
    }

    default ElementState test(ExtensionQualifier qualifier) throws Exception {
        return ElementState.OK;
    }
}
