/*
 * Backs curve_extra by looking up extra fields through ExtraFieldService. It is hidden from help,
 * which leaves curve_extra as the name users see.
 */
package net.elsaza.liverig.plugin.curves;

import java.util.Map;

import net.elsaza.pipes.Export;
import net.elsaza.pipes.Help;

import org.jetbrains.annotations.NotNull;

public class CurveExtraFunctions {

    @NotNull
    private final ExtraFieldService extraFieldService;

    CurveExtraFunctions(@NotNull ExtraFieldService extraFieldService) {
        this.extraFieldService = extraFieldService;
    }

    @Export
    @Help(omit = true)
    public Map<?, ?> curve_extra_impl(Object extra)
    {
        return extraFieldService.get(extra);
    }

}
