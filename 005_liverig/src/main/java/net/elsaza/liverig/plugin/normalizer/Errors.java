/*
 * Maps each error code that the normalizer puts into an event's errors to a sentence for display.
 * describe is the only way in, and it gives an answer for any non-null code, known or not.
 */
package net.elsaza.liverig.plugin.normalizer;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Readable text for the error codes that the normalizer writes into the "errors" of normalized
 * events.
 */
public class Errors {
    /**
     * Built once as an immutable map. Codes are matched exactly and case-sensitively, so a code
     * spelled any other way falls through unchanged. The Guava builder rejects a repeated key when
     * build runs, so adding a duplicate code makes class initialization fail.
     */
    private static final Map<String, String> DESCRIPTIONS = ImmutableMap.<String, String>builder()
            .put("missing_src_unit", "The source value has no unit")
            .put("unknown_src_unit", "The unit of the source value is unknown")
            .put("unknown_dst_unit", "The unit of the standard curve is unknown")
            .put("missing_dst_unit", "The standard curve has no unit")
            .put("base_unit_mismatch", "The source unit cannot be converted to the unit of the standard curve")
            .put("broken_src_unit", "The source unit is not written in the standard form; it was converted after fixing it up")
            .put("broken_src_value", "The source value is not a number")
            .put("missing_src_value", "The source value is missing")
            .put("off_scale_high", "The value is above the maximum of the standard curve")
            .put("off_scale_low", "The value is below the minimum of the standard curve")
            .put("broken_depth_value", "The depth value is not a valid number")
            .put("broken_index_value", "The index value is not a valid number")
            .build();

    private Errors() {
    }

    /**
     * An unknown code is returned as it is; null gives null.
     */
    @Nullable
    public static String describe(@Nullable String code) {
        if (code == null)
            return null;
        // For example, "off_scale_low" becomes its sentence, while an unlisted "xyz" comes back as
        // "xyz".
        return DESCRIPTIONS.getOrDefault(code, code);
    }
}
