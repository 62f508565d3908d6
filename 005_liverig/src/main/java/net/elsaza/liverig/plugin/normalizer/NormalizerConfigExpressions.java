/*
 * Builds the Pipes query text that tracks channel activity for one asset. sourcesByFilter turns
 * the config's curves into a map from filter, to mnemonic, to (target, index) pairs. sourcesDef
 * renders that map as a @@sources definition and drops filters that don't compile.
 * channelsActivity then appends the asset filter, QUERY_IMPL and a period clause.
 * normalizedChannelsActivity builds a second, simpler query over the normalized event type, using
 * the same period.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.curves.CurveSource;
import net.elsaza.liverig.plugin.curves.StandardCurves;
import net.elsaza.liverig.plugin.dataquality.DataQualityService;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import net.elsaza.pipes.PipeException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NormalizerConfigExpressions {
    public static final Joiner JOINER = Joiner.on(",");
    /**
     * Fixed refresh interval, in seconds, for the every clause of both queries; the look-back
     * window comes from the data quality gap setting instead.
     */
    public static final int EVERY_IN_SECOND = 20;

    @NotNull
    private final Live live;

    public NormalizerConfigExpressions(@NotNull Live live) {
        this.live = live;
    }

    @Nullable
    public String channelsActivity(@Nullable String assetFilter,
                                   @Nullable NormalizerConfig config,
                                   StandardCurves standardCurves,
                                   DataQualityService dataQualityService) {
        if (Strings.isNullOrEmpty(assetFilter) || config == null)
            return null;
        return sourcesDef(config, standardCurves) +
                "\n " + Strings.nullToEmpty(assetFilter) +
                QUERY_IMPL +
                getPeriod(dataQualityService.minimumTimeForGapInMilliseconds(), EVERY_IN_SECOND);
    }

    /**
     * For example, a 60000 ms gap and 20 s give "over last 60000 milliseconds every 20 seconds" on
     * a new line.
     */
    private String getPeriod(int lastInMilli, int everyInSecond) {
        return "\n over last " + lastInMilli + " milliseconds every " + everyInSecond + " seconds";
    }

    /**
     * Renders one row per filter key, in the form
     * (\filter,newmap('mnemonic',(('target',index,'mnemonic'),):seq,...)), and casts the whole to
     * a seq of rows. With the sourcesByFilter example, filter * gives a row mapping 'ROP_B' to
     * ('ROP',1,'ROP_B') and 'rop' to ('ROP',2,'rop'). If no curves or no valid filters remain, the
     * seq is empty.
     */
    @NotNull
    private String sourcesDef(@NotNull NormalizerConfig config, StandardCurves standardCurves) {
        Map<String, Map<String, List<String[]>>> sources = sourcesByFilter(config,standardCurves);
        StringBuilder expr = new StringBuilder("def @@sources: (");
        for (Map.Entry<String, Map<String, List<String[]>>> entry : sources.entrySet()) {
            String filter = entry.getKey();
            if(!validFilter(filter))
                continue;
            expr.append("\n  (\\").append(filter).append(",newmap(");
            expr.append(JOINER.join(entry.getValue().entrySet().stream().
                    map(e -> "'" + e.getKey() + "',(" +
                    JOINER.join(e.getValue().stream().map(v -> "('" + v[0] + "'," + v[1] + ",'" + e.getKey() + "')").
                            collect(Collectors.toList())) + ",):seq").
                    collect(Collectors.toList())
            ));
            expr.append(")),");
        }
        expr.append("\n):cast('seq(row(boolean filter, map(string, seq(object)) ids))');");
        return expr.toString();
    }

    /**
     * Groups every curve by cleaned filter, then by escaped mnemonic, collecting [target, index]
     * pairs; the index is the option's position, and the curve's own source comes last. Example:
     * target ROP, with source rop and no filter, and options ROPA (filter x) and ROP_B (no
     * filter), yields x→ROPA→[ROP,0], *→ROP_B→[ROP,1] and *→rop→[ROP,2]. LinkedHashMap keeps
     * first-seen order, which sets the row order of the def.
     */
    private synchronized Map<String, Map<String, List<String[]>>> sourcesByFilter(@NotNull NormalizerConfig config, StandardCurves standardCurves) {
        Map<String, Map<String, List<String[]>>> targets = new LinkedHashMap<>();
        Map<String, CurveSource> curves = config.curves(standardCurves);
        if (curves.isEmpty())
            return targets;
        for (Map.Entry<String, CurveSource> e : curves.entrySet()) {
            CurveSource c = e.getValue();
            if (c == null)
                continue;
            String target = escapeSingleQuotes(e.getKey());
            String sourceMnemonic = escapeSingleQuotes(c.mnemonic());

            List<CurveSource.CurveSourceOption> options = c.options();
            // j ends as the last option index, or -1 when there are no options, so the source then
            // gets index 0. Options with an empty mnemonic add nothing but still advance j, so
            // indexes always equal option positions.
            int j = -1;
            boolean inOptions = false;
            for (int i = 0; i < options.size(); i++) {
                CurveSource.CurveSourceOption option = options.get(i);
                String mnemonic = escapeSingleQuotes(option.mnemonic());
                String filter = option.filter();

                // Both mnemonics are already escaped, so they compare alike; a match needs the
                // same mnemonic and the same cleaned filter, ignoring case, with empty filters
                // compared as *.
                if (sourceMnemonic != null &&
                        !Strings.isNullOrEmpty(mnemonic)) {
                    if (sourceMnemonic.equalsIgnoreCase(mnemonic) && cleanFilter(c.filter()).equalsIgnoreCase(cleanFilter(filter)))
                        inOptions = true;
                }
                addToTargets(targets, target, i, mnemonic, cleanFilter(filter));
                j = i;
            }
            // the source itself is appended after the options unless one of them already matches it
            if (!inOptions)
                addToTargets(targets, target, j + 1, sourceMnemonic, cleanFilter(c.filter()));
        }
        return targets;
    }

    /**
     * Backslash-escapes single quotes so targets and mnemonics can sit inside the quoted literals
     * of the def; null passes through unchanged.
     */
    @Nullable
    private String escapeSingleQuotes(@Nullable String value) {
        return value == null ? null : value.replace("'", "\\'");
    }

    /**
     * A null or empty mnemonic adds nothing. getOrDefault gives a fresh map or list only for a new
     * key, and the put calls store it; existing ones are changed in place and put back.
     */
    private void addToTargets(Map<String, Map<String, List<String[]>>> targets, String target, int i, String mnemonic, String filter) {
        if (!Strings.isNullOrEmpty(mnemonic)) {
            Map<String, List<String[]>> targetsForMnemonic = targets.getOrDefault(filter, new LinkedHashMap<>());
            List<String[]> currentOptions = targetsForMnemonic.getOrDefault(mnemonic, new ArrayList<>());
            currentOptions.add(new String[]{target, String.valueOf(i)});
            targetsForMnemonic.put(mnemonic, currentOptions);
            targets.put(filter, targetsForMnemonic);
        }
    }

    /**
     * Null or empty filters become *, so curves without a filter share one group and match each
     * other in sourcesByFilter.
     */
    private String cleanFilter(String filter) {
        if (!Strings.isNullOrEmpty(filter))
            return filter;
        return "*";
    }

    /**
     * Compiles the filter only to test it. Only a PipeException marks it invalid; any other
     * exception propagates out of sourcesDef.
     */
    private boolean validFilter(String filter) {
        try {
            live.pipes().compiler().filter().compile(filter);
            return true;
        } catch (PipeException e) {
            return false;
        }
    }

    private static final String QUERY_IMPL = "\n=> @@sources |> @filter({0}) |> list({1}) as matched, * as event" +
            "\n=> event:itermap:areduce((matched |> :get(^key) |> @chain):areduce(map(_, greatest((^value, ^event->timestamp as timestamp, ^event->liverig__index__timestamp as liverig__index__timestamp, ^event->liverig__metadata:object as liverig__metadata, ^event->liverig__object:object as liverig__object), ^timestamp#)))) as configured," +
            "\n  (event:itermap |> @filter(not key$:contains('__') and not key$:contains('timestamp') and (matched |> :get(^key) |> sum(:len) == 0))):areduce(map(key, last((value, event->timestamp as timestamp, event->liverig__index__timestamp as liverig__index__timestamp, event->liverig__metadata:object as liverig__metadata, event->liverig__object:object as liverig__object)))) as unconfigured";

    /**
     * Never returns null: a null event type becomes empty text ahead of the grouping clause. The
     * clause keeps the last value and adjusted index timestamp per uom and mnemonic, over the same
     * period as channelsActivity.
     */
    public String normalizedChannelsActivity(String assetFilter, DataQualityService dataQualityService) {
        return Strings.nullToEmpty(assetFilter) + QUERY_IMPL_NORMALIZED + getPeriod(dataQualityService.minimumTimeForGapInMilliseconds(),
                EVERY_IN_SECOND);
    }

    private static final String QUERY_IMPL_NORMALIZED = "\n=> last(value:object()) as value, last(adjusted_index_timestamp:object()) as adjusted_index_timestamp by uom, mnemonic ";
}
