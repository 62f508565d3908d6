/*
 * Exports normalizer_config_impl, with its help entry omitted, which passes the given normalizer
 * name to NormalizerConfigFieldService and returns the map that service gives back.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.Map;

import net.elsaza.liverig.plugin.curves.NormalizerConfigFieldService;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

import org.jetbrains.annotations.NotNull;

public class NormalizerConfigFunctions {
    @NotNull
    private final NormalizerConfigFieldService normalizerConfigFieldService;

    public NormalizerConfigFunctions(@NotNull NormalizerConfigFieldService normalizerConfigFieldService) {
        this.normalizerConfigFieldService = normalizerConfigFieldService;
    }

    @Export
    @Help(omit = true)
    public Map<?, ?> normalizer_config_impl(Object normalizerName) {
        return normalizerConfigFieldService.get(normalizerName);
    }
}
