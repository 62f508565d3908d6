/*
 * Fixed catalogue of standard well channels, keyed by channel id. Each channel is built as an
 * IdentifiedChannel from a label, the same id, a unit string and a color name. The public string
 * constants let other code look channels up without repeating the literals.
 */
package net.elsaza.liverig.plugin.wells.well;

import java.util.Map;

import net.elsaza.liverig.plugin.curves.identifier.CurveIdentifierService.IdentifiedChannel;
import com.google.common.collect.ImmutableMap;

public class WellChannels {

    /**
     * Immutable once the class is initialized: put, remove or clear on this map throw
     * UnsupportedOperationException.
     */
    public static final Map<String, IdentifiedChannel> CHANNELS;
    public static final String BIT_DEPTH = "bit_depth";
    public static final String ROTARY_SPEED = "rotary_speed";
    public static final String RATE_OF_PENETRATION = "rate_of_penetration";
    public static final String HOLE_DEPTH = "hole_depth";
    public static final String WEIGHT_ON_BIT = "weight_on_bit";
    public static final String WEIGHT_ON_HOOK = "weight_on_hook";
    public static final String FLUID_FLOW = "fluid_flow";
    public static final String BLOCK_POSITION = "block_position";
    public static final String BLOCK_POSITION_WITH_PERIOD = "block_position_with_period";
    public static final String MAGNETIC_TOOL_FACE = "magnetic_tool_face";
    public static final String GRAVITATIONAL_TOOL_FACE = "gravitational_tool_face";

    static {
        // ImmutableMap.Builder keeps insertion order for iteration, and build throws if any key
        // was added twice.
        ImmutableMap.Builder<String, IdentifiedChannel> builder = ImmutableMap.builder();
        // The key and the channel id come from the same constant, so a lookup by id always finds a
        // channel carrying that same id.
        builder.put(BIT_DEPTH, new IdentifiedChannel("Bit Depth", BIT_DEPTH, "m", "magenta"));
        builder.put(ROTARY_SPEED, new IdentifiedChannel("Rotary Speed", ROTARY_SPEED, "rpm", "green"));
        builder.put(RATE_OF_PENETRATION, new IdentifiedChannel("Rate of Penetration", RATE_OF_PENETRATION, "m/h", "gray"));
        builder.put(HOLE_DEPTH, new IdentifiedChannel("Hole Depth", HOLE_DEPTH, "m", "green"));
        builder.put(WEIGHT_ON_BIT, new IdentifiedChannel("Weight on Bit", WEIGHT_ON_BIT, "klbf", "orange"));
        builder.put(WEIGHT_ON_HOOK, new IdentifiedChannel("Weight on Hook", WEIGHT_ON_HOOK, "klbf", "blue"));
        builder.put(FLUID_FLOW, new IdentifiedChannel("Fluid Flow", FLUID_FLOW, "galUS/min", "red"));
        builder.put(BLOCK_POSITION, new IdentifiedChannel("Block Position", BLOCK_POSITION, "m", "red"));
        builder.put(BLOCK_POSITION_WITH_PERIOD, new IdentifiedChannel("Block Position with Period", BLOCK_POSITION_WITH_PERIOD, "m", "purple"));
        // Both tool-face channels use the unit string "dega" and differ only in label and color.
        builder.put(MAGNETIC_TOOL_FACE, new IdentifiedChannel("Magnetic Toolface", MAGNETIC_TOOL_FACE, "dega", "yellow"));
        builder.put(GRAVITATIONAL_TOOL_FACE, new IdentifiedChannel("Gravitational Toolface", GRAVITATIONAL_TOOL_FACE, "dega", "cyan"));

        CHANNELS = builder.build();
    }
}
