/*
 * Splits an asset's channels into qualifier sets: text channels, throttled channels, and all
 * others. A channel's curve is looked up among standard curves first and calculated curves second.
 * The curve's quantity type, compared case-insensitively with text, decides whether the channel is
 * text.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.curves.CalculatedCurves;
import net.elsaza.liverig.plugin.curves.Curve;
import net.elsaza.liverig.plugin.curves.StandardCurves;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChannelsExtractor {
    private static final String QUANTITY_TYPE_TEXT = "text";

    @NotNull
    private final StandardCurves standardCurves;
    @NotNull
    private final CalculatedCurves calculatedCurves;

    public ChannelsExtractor(@NotNull StandardCurves standardCurves, @NotNull CalculatedCurves calculatedCurves) {
        this.standardCurves = standardCurves;
        this.calculatedCurves = calculatedCurves;
    }

    @NotNull
    public Set<String> simpleChannels(@NotNull List<AssetChannel> channels) {
        return filter(channels, FILTER_TYPE.COMMON);
    }

    @NotNull
    public Set<String> throttledChannels(@NotNull List<AssetChannel> channels) {
        return filter(channels, FILTER_TYPE.THROTTLE);
    }

    @NotNull
    public Set<String> textChannels(@NotNull List<AssetChannel> channels) {
        return filter(channels, FILTER_TYPE.TEXT);
    }

    /**
     * Standard curves win over a calculated curve with the same qualifier; null when neither knows
     * the qualifier, which makes the channel non-text.
     */
    @Nullable
    private Curve findCurve(@Nullable AssetChannel channel) {
        if (channel == null) return null;

        Curve curve = standardCurves.getCurve(channel.getQualifier());
        return curve != null ? curve : calculatedCurves.getCurve(channel.getQualifier());
    }

    @NotNull
    private Set<String> filter(@NotNull List<AssetChannel> channels, FILTER_TYPE type) {
        return channels.
                stream()
                .filter(c -> {
                    Curve curve = findCurve(c);
                    String quantityType = curve != null ? curve.quantityType() : null;

                    // TEXT ignores throttling, so one channel can appear in both the text and
                    // throttled sets; COMMON excludes both. Collecting to a set collapses repeated
                    // qualifiers.
                    switch (type) {
                        case TEXT:
                            return QUANTITY_TYPE_TEXT.equalsIgnoreCase(quantityType);
                        case THROTTLE:
                            return c.shouldThrottle();
                        case COMMON:
                            return !QUANTITY_TYPE_TEXT.equalsIgnoreCase(quantityType) && !c.shouldThrottle();
                    }

                    // Each current enum constant returns inside the switch; this return satisfies
                    // the compiler since the switch has no default.
                    return false;
                })
                .map(AssetChannel::getQualifier)
                .collect(Collectors.toSet());
    }

    private enum FILTER_TYPE {
        TEXT,
        THROTTLE,
        COMMON
    }
}
