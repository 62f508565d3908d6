/*
 * Builds the query layers for a depth-indexed widget. makeQueries reads the widget config and,
 * from the user config, an optional display unit set. When that set gives a unit for the
 * hole_depth mnemonic, the request span's depth bounds are converted from that unit into the depth
 * normalizer's unit, with "m" as the default. For each asset whose query details can be extracted,
 * it builds up to three layers for regular channels and three for calculated channels. These are
 * numeric layers with a compression reducer, text layers with no reducer, and throttled layers
 * that differ between interactive viewing and download. Every layer goes through
 * configService.maybeAddLayer into one shared list, which is returned with the widget URL.
 */
package net.elsaza.liverig.plugin.widgets;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

import net.elsaza.live.LiveUrls;
import net.elsaza.live.WidgetQueryData;
import net.elsaza.live.WidgetQueryHandler;
import net.elsaza.live.WidgetQueryRequest;
import net.elsaza.liverig.plugin.curves.identifier.CurveIdentifierService;
import com.google.common.base.Strings;
import net.elsaza.liverig.plugin.normalizer.DepthNormalizerService;
import net.elsaza.liverig.plugin.util.WebExceptionUtils;
import net.elsaza.liverig.units.UnitConverter;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;

public class DepthWidgetQueryHandler implements WidgetQueryHandler {
    /**
     * Index column name passed to every expression builder below.
     */
    private static final String INDEX_VALUE = "index_value";

    /**
     * Reducer for regular numeric channel layers and for every throttled layer shown
     * interactively.
     */
    private static final String STANDARD_CHANNELS_REDUCER = "@compress 640, value# by mnemonic";
    /**
     * Reducer for calculated channel layers, chosen by getReducer(false).
     */
    private static final String MAP_REDUCER = "@compress 640, 6400, (itermap(*) |> value#) by *[@@0]:object:compile.map(explode @@group)";
    /**
     * Pipes step appended to each expression. It rewrites timestamp through a display-unit
     * conversion tied to the hole_depth channel, rounded to that channel's display precision with
     * the precision capped at 10.
     */
    private static final String INDEX_CONVERT_CALL = "  => @set curve_display_unit_convert(timestamp, @@channels.hole_depth, \"m\"):round((displayUnitDataForMnemonic(@@channels.hole_depth)->precision)#:min(10)) as timestamp\n";
    /**
     * Pipes step that converts each item's value according to its mnemonic; it is used only by the
     * regular channel builders.
     */
    private static final String VALUE_CONVERT_CALL = "  => convert(value, mnemonic), mnemonic every item\n";

    @NotNull
    private final PipesExpressions expressions;
    @NotNull
    private final AssetWidgetQueryDetailsExtractor detailsExtractor;
    @NotNull
    private final AssetRequestConfigService configService;
    @NotNull
    private final ChannelsExtractor channelsExtractor;
    @NotNull
    private final DisplayUnitsService displayUnitsService;
    @NotNull
    private final CurveIdentifierService curveIdentifierService;
    @NotNull
    private final DepthNormalizerService depthNormalizerService;

    public DepthWidgetQueryHandler(@NotNull PipesExpressions expressions,
                                   @NotNull AssetWidgetQueryDetailsExtractor detailsExtractor,
                                   @NotNull AssetRequestConfigService configService,
                                   @NotNull ChannelsExtractor channelsExtractor,
                                   @NotNull DisplayUnitsService displayUnitsService,
                                   @NotNull CurveIdentifierService curveIdentifierService,
                                   @NotNull DepthNormalizerService depthNormalizerService) {
        this.expressions = expressions;
        this.detailsExtractor = detailsExtractor;
        this.configService = configService;
        this.channelsExtractor = channelsExtractor;
        this.displayUnitsService = displayUnitsService;
        this.curveIdentifierService = curveIdentifierService;
        this.depthNormalizerService = depthNormalizerService;
    }

    // Rewrites the "ts <from> to ts <to>" bounds of a span from one unit to another
    public static String convertSpan(String span, String unit, String targetUnit) {
        // The first regex keeps the text from the first "ts" up to the closing parenthesis, so
        // "last(ts 1000 to ts 2000)" gives "ts 1000 to ts 2000". From that, fromTs becomes "1000"
        // and toTs becomes "2000".
        String tss = span.replaceAll(".*?(ts.*?)\\)", "$1");
        String fromTs = tss.replaceAll("ts (.*?) .*", "$1");
        String toTs = tss.replaceAll("ts (.*?) to ts (.*?)", "$2");

        if (Strings.isNullOrEmpty(fromTs) || Strings.isNullOrEmpty(toTs))
            return span;

        // The lower bound is floored and the upper bound ceiled, so the converted range never
        // shrinks. If the converter maps 1000 to 304.8 and 2000 to 609.6, the bounds become 304
        // and 610. The int cast truncates anything beyond int range.
        int newFromTs = (int) Math.floor(UnitConverter.convert(Type.NUMBER.cast(fromTs), unit, targetUnit));
        int newToTs = (int) Math.ceil(UnitConverter.convert(Type.NUMBER.cast(toTs), unit, targetUnit));

        // Everything before the first "ts" is kept and the rest is replaced, so the example above
        // becomes "last(ts 304 to ts 610)". Any text after the closing parenthesis is dropped.
        String replacement = "$1ts " + newFromTs + " to ts " + newToTs + ")";
        return span.replaceAll("(.*?)ts.*", replacement);
    }

    /**
     * true selects the per-mnemonic reducer for regular channels; false selects the map reducer
     * used for calculated channels.
     */
    public String getReducer(boolean isStandardAsset) {
        return isStandardAsset ? STANDARD_CHANNELS_REDUCER : MAP_REDUCER;
    }

    /**
     * Layers are added in a fixed order per asset: regular numeric, regular text, regular
     * throttled, then the same three for calculated channels.
     */
    @Override
    public WidgetQueryData makeQueries(WidgetQueryRequest request) {
        List<WidgetQueryData.WidgetQueryLayer> queries = new ArrayList<>();
        AssetWidgetConfig config = configService.getWidgetConfig(request);
        JsonElement userConfig = request.userConfig();
        DisplayUnit displayUnit = null;
        // Any failure while reading the display unit set is swallowed. displayUnit then stays null
        // and no span or display conversion happens.
        try {
            JsonElement displayUnitSetId = userConfig != null ? userConfig.getAsJsonObject().get("displayUnitSetId") : null;
            if (displayUnitSetId != null)
                displayUnit = displayUnitsService.get(displayUnitSetId.toString());
        } catch (Exception ignored) {}

        // The config is checked only after the user config has been read; a null config gives HTTP
        // 400.
        if (config == null)
            throw WebExceptionUtils.webException(Response.Status.BAD_REQUEST, "Invalid widget config");

        boolean isDownload = config.isDownload();
        String widgetUrl = LiveUrls.widget(request.widgetId());
        String span = request.span();
        String indexUnit = null;

        // The span is converted only when the display unit set has a non-null unit for the
        // hole_depth mnemonic. indexUnit is the unit the client's span is expressed in.
        if (displayUnit != null) {
            String indexMnemonic = curveIdentifierService.getMnemonic("hole_depth");
            if (!Strings.isNullOrEmpty(indexMnemonic)) {
                DisplayUnitData displayUnitData = displayUnit.getDataForMnemonic(indexMnemonic);
                if (displayUnitData != null && displayUnitData.getUnit() != null) {
                    indexUnit = displayUnitData.getUnit();
                    String targetUnit = depthNormalizerService.getConfig().getUom();

                    // An empty or missing normalizer unit falls back to metres.
                    if (Strings.isNullOrEmpty(targetUnit)) {
                        targetUnit = "m";
                    }

                    span = convertSpan(span, indexUnit, targetUnit);
                }
            }
        }

        for (AssetRequest assetRequest : config.getAssets()) {
            AssetWidgetQueryDetails details = detailsExtractor.extractQueryDetails(assetRequest);

            // Assets whose details cannot be extracted are skipped silently rather than failing
            // the whole request.
            if (details == null)
                continue;

            List<AssetChannel> channels = assetRequest.getChannels();
            List<AssetChannel> calculatedChannels = assetRequest.getCalculatedChannels();

            if (channels.size() > 0) {
                String reducer = getReducer(true);
                // One compression setting is shared by all three regular-channel layers of this
                // asset.
                CompressionDetails compressionDetails = new CompressionDetails(true, 0.1d, 1.0);
                configService.maybeAddLayer(expressions.expressionForChannelsSeries(details,
                        INDEX_VALUE,
                        channelsExtractor.simpleChannels(channels),
                        displayUnit,
                        assetRequest,
                        compressionDetails,
                        VALUE_CONVERT_CALL,
                        INDEX_CONVERT_CALL,
                        false
                ), reducer, span, request, queries, request.follow(), true, userConfig);
                // Text channels are built with the final flag set to true and no reducer.
                configService.maybeAddLayer(expressions.expressionForChannelsSeries(details,
                        INDEX_VALUE,
                        channelsExtractor.textChannels(channels),
                        displayUnit,
                        assetRequest,
                        compressionDetails,
                        VALUE_CONVERT_CALL,
                        INDEX_CONVERT_CALL,
                        true
                ), null, span, request, queries, request.follow(), true, userConfig);

                // Interactively, throttled channels use the dedicated throttled builder with the
                // standard reducer and the request's follow flag. For a download they use the
                // plain series builder with no reducer and follow turned off.
                if (!isDownload)
                    configService.maybeAddLayer(expressions.expressionForThrottledChannelsSeries(details,
                            INDEX_VALUE,
                            channelsExtractor.throttledChannels(channels),
                            displayUnit,
                            assetRequest,
                            compressionDetails,
                            VALUE_CONVERT_CALL,
                            INDEX_CONVERT_CALL,
                            false
                    ), STANDARD_CHANNELS_REDUCER, span, request, queries, request.follow(), true, userConfig);
                else
                    configService.maybeAddLayer(expressions.expressionForChannelsSeries(details,
                            INDEX_VALUE,
                            channelsExtractor.throttledChannels(channels),
                            displayUnit,
                            assetRequest,
                            compressionDetails,
                            VALUE_CONVERT_CALL,
                            INDEX_CONVERT_CALL,
                            false
                    ), null, span, request, queries, false, true, userConfig);
            }

            // Calculated channels never receive VALUE_CONVERT_CALL. Only the index conversion is
            // applied to them.
            if (calculatedChannels.size() > 0) {
                String reducer = getReducer(false);
                configService.maybeAddLayer(expressions.expressionForCalculatedChannels(details,
                        INDEX_VALUE, channelsExtractor.simpleChannels(calculatedChannels),
                        displayUnit,
                        assetRequest,
                        INDEX_CONVERT_CALL,
                        false
                ), reducer, span, request, queries, request.follow(), true, userConfig);
                configService.maybeAddLayer(expressions.expressionForCalculatedChannels(details,
                        INDEX_VALUE, channelsExtractor.textChannels(calculatedChannels),
                        displayUnit,
                        assetRequest,
                        INDEX_CONVERT_CALL,
                        true
                ), null, span, request, queries, request.follow(), true, userConfig);

                // The throttled calculated builder gets an empty string where the regular
                // throttled builder receives the value conversion step. Download again switches to
                // the plain builder without a reducer and with follow off.
                if (!isDownload)
                    configService.maybeAddLayer(expressions.expressionForThrottledCalculatedChannels(details,
                            INDEX_VALUE, channelsExtractor.throttledChannels(calculatedChannels),
                            displayUnit,
                            assetRequest,
                            "",
                            INDEX_CONVERT_CALL,
                            false
                    ), STANDARD_CHANNELS_REDUCER, span, request, queries, request.follow(), true, userConfig);
                else
                    configService.maybeAddLayer(expressions.expressionForCalculatedChannels(details,
                            INDEX_VALUE,
                            channelsExtractor.throttledChannels(calculatedChannels),
                            displayUnit,
                            assetRequest,
                            INDEX_CONVERT_CALL,
                            false
                    ), null, span, request, queries, false, true, userConfig);
            }
        }
        // The list holds only the layers that maybeAddLayer accepted, and it may be empty.
        return new WidgetQueryData(queries, widgetUrl);
    }
}
