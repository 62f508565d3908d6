/*
 * Builds query text for asset widget charts and tables in a pipe-based expression language, as
 * plain strings. Each public builder collects the requested channels and, for calculated curves,
 * resolves them through the injected curve catalog into input parameters, function calls and
 * per-channel color, unit, precision and description overrides. The pieces pass through
 * makeExpression, which joins them in a fixed order: definitions first, then the filter line, then
 * the impl pipes, then the metadata clause. The calculated and sampled builders then append a
 * final output pipe after that metadata. The catalog is the only instance field and is not
 * modified here.
 */
package net.elsaza.liverig.plugin.widgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.elsaza.liverig.plugin.curves.CalculatedCurve;
import net.elsaza.liverig.plugin.curves.CalculatedCurves;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import net.elsaza.pipes.util.Escapes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The only field is the final curve catalog; every collection used to build an expression is local
 * to one call.
 */
public class PipesExpressions {
  /**
   * Same macro name that LOOKUP_VALUE_DEF defines when lookupImpl is given a non-null lookup.
   */
  public static final String LOOKUP_VALUE_MACRO = "@@lookupValue";
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  /**
   * The %s receives the formatted lookup identifier; the `?? ()` part makes the macro fall back to
   * () when the lookup yields nothing.
   */
  private static final String LOOKUP_VALUE_DEF = "def @@lookupValue: @@lookup.%s ?? ();\n";
  /**
   * Per listed channel, yields the record's value when its mnemonic matches the channel
   * case-insensitively, else null, with the column named after the channel.
   */
  private static final String VALUE_FN_DEF = "def* value(channel): def @@channel: channel; (mnemonic:lower == @@channel:lower) ? value, null as (channel);\n";
  /**
   * Like VALUE_FN_DEF but takes lastv(value) filtered to the matching mnemonic, so it carries the
   * last seen value of each channel across records.
   */
  private static final String AGG_FN_DEF = "def* agg(channel): def @@channel: channel; lastv(value):if(mnemonic:lower == @@channel:lower) as (channel);\n";
  /**
   * Only the historical value builder appends this pipe.
   */
  private static final String EMPTY_FN_IMPL = "  => @empty over last 5 minutes\n";
  private static final String META_IMPL_TEMPLATE = "  => @meta (@@channels |> map(_, :curve_color)):const%s as __color,\n" +
      "    (@@channels |> map(_, @@display_units[_] ?? :curve_unit)):const%s as __uom,\n" +
      "    (@@channels |> map(_, @@display_precisions[_] ?? :curve_precision)):const%s as __precision,\n" +
      "    (@@channels |> map(_, :curve_description)):const%s as __description";
  private static final String ASSET_CONFIG_META_TEMPLATE = "%s as __assetConfig";
  private static final String ASSET_ID_META_TEMPLATE = "%s as __assetId";
  private static final String ASSET_NAME_META_TEMPLATE = "%s as __assetName";
  private static final String LOOKUP_NAME_META_TEMPLATE = "%s as __lookup";
  private static final String DEFAULT_VALUE_IMPL = "  => value(@@channels!)!\n";
  /**
   * The first %s adds an optional extra column and the second takes the window clause; see aggImpl
   * for a worked result.
   */
  private static final String AGG_IMPL_TEMPLATE = "  => agg(@@channels!)!%s %s\n";
  private final CalculatedCurves calculatedCurves;

  public PipesExpressions(CalculatedCurves calculatedCurves) {
    this.calculatedCurves = calculatedCurves;
  }

  @NotNull
  public static String lookupImpl(String lookup) {
    // A null Locale makes String.format apply no localization. A null lookup gives "", so
    // makeExpression prepends nothing.
    return lookup != null ? String.format((Locale) null, LOOKUP_VALUE_DEF, Escapes.formatIdentifier(lookup)) : "";
  }

  /**
   * Puts a backslash before each backslash, single quote and double quote, so values can sit
   * inside quoted literals. For example, it's becomes it\'s. Null input returns null.
   */
  private static String escapeString(String value) {
    if (value == null) return null;
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Backslashes are escaped as well, so a\b becomes a\\b and an existing backslash cannot
      // combine with the next character into an escape.
      if (c == '\\' || c == '\'' || c == '"') sb.append('\\');
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Builds a single-value query over history. The filter gets ".flags:reversed .partial:1", and
   * the empty-over-last-5-minutes pipe is added after the value pipe. Returns null for an empty
   * channel set, so callers must handle null.
   */
  @Nullable
  public String expressionForChannelsValueHistorical(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest) {
    if (channels.isEmpty()) return null;
    // Passing null for all four override maps leaves every META_IMPL_TEMPLATE slot empty, so the
    // metadata uses only curve defaults.
    String metaImpl = metaImpl(
        queryDetails.getAssetId(),
        null,
        null,
        null,
        null,
        queryDetails.getAssetName(),
        queryDetails.getLookup(),
        assetRequest,
        channels);

    // The flags are appended to the caller's filter before filterDef adds the timestamp, index and
    // mnemonic clauses.
    return makeExpression(
        queryDetails.getFilter() + " .flags:reversed .partial:1",
        "adjusted_index_timestamp",
        channelsDef(channels, null),
        VALUE_FN_DEF,
        convertFnDef(displayUnit, channels, false),
        DEFAULT_VALUE_IMPL + EMPTY_FN_IMPL,
        metaImpl,
        lookupImpl(queryDetails.getLookup()),
        "  => convert(@@channels!)! every item\n");
  }

  /**
   * Same as the historical variant, but the filter is left unchanged and the empty pipe is not
   * added.
   */
  @Nullable
  public String expressionForChannelsValueRealTime(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest) {
    if (channels.isEmpty()) return null;
    String metaImpl = metaImpl(
        queryDetails.getAssetId(),
        null,
        null,
        null,
        null,
        queryDetails.getAssetName(),
        queryDetails.getLookup(),
        assetRequest,
        channels);
    return makeExpression(
        queryDetails.getFilter(),
        "adjusted_index_timestamp",
        channelsDef(channels, null),
        VALUE_FN_DEF,
        convertFnDef(displayUnit, channels, false),
        DEFAULT_VALUE_IMPL,
        metaImpl,
        lookupImpl(queryDetails.getLookup()),
        "  => convert(@@channels!)! every item\n");
  }

  /**
   * Builds a time or depth series for raw channels, indexed by indexProperty. convertFnDef is
   * called with isDefaultChannel true, which defines the scalar convert(value, channel) form used
   * by the default valueConvertCall. For text channels, compression is skipped, the value pipe
   * drops the #, and convertCallPipe drops the value conversion.
   */
  @Nullable
  public String expressionForChannelsSeries(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      @NotNull AssetRequest assetRequest,
      CompressionDetails compressionDetails,
      @NotNull String valueConvertCall,
      @Nullable String indexConvertCall,
      boolean isText) {

    if (channels.isEmpty()) return null;
    // The appended text starts with ",\n", so it continues the column list after metaImpl's final
    // assetConfig entry and groups output by mnemonic.
    String metaImpl =
        metaImpl(
                queryDetails.getAssetId(),
                null,
                null,
                null,
                null,
                queryDetails.getAssetName(),
                queryDetails.getLookup(),
                assetRequest,
                channels)
            + ",\n    (\"mnemonic\",):seq as pipes.group";

    // Compression runs first, so the value pipe sees the reduced points.
    return makeExpression(
        queryDetails.getFilter(),
        indexProperty,
        channelsDef(channels, null),
        VALUE_FN_DEF,
        convertFnDef(displayUnit, channels, true),
        compressionPipe(compressionDetails, isText) + valuePipe(isText),
        metaImpl,
        lookupImpl(queryDetails.getLookup()),
        convertCallPipe(valueConvertCall, indexConvertCall, isText));
  }

  /**
   * Uses the default per-record value conversion and no index conversion.
   */
  @Nullable
  public String expressionForChannelsSeries(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      @NotNull AssetRequest assetRequest,
      CompressionDetails compression,
      boolean isText) {
    return expressionForChannelsSeries(
        queryDetails,
        indexProperty,
        channels,
        displayUnit,
        assetRequest,
        compression,
        "  => convert(value, mnemonic), mnemonic every item\n",
        null,
        isText);
  }

  /**
   * Series builder like expressionForChannelsSeries, with an added throttle stage that limits
   * output per mnemonic.
   */
  @Nullable
  public String expressionForThrottledChannelsSeries(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      @NotNull AssetRequest assetRequest,
      CompressionDetails compressionDetails,
      @NotNull String valueConvertCall,
      @Nullable String indexConvertCall,
      boolean isText) {
    if (channels.isEmpty()) return null;
    String metaImpl =
        metaImpl(
                queryDetails.getAssetId(),
                null,
                null,
                null,
                null,
                queryDetails.getAssetName(),
                queryDetails.getLookup(),
                assetRequest,
                channels)
            + ",\n    (\"mnemonic\",):seq as pipes.group";

    // @@throttleChannel is one twentieth of the span length in ms, at least 1. A length of 60000
    // gives 3000 ms, and any length under 20 gives the 1 ms floor. The throttle pipe is appended
    // to the convert call, so it runs after conversion and before the metadata clause.
    return makeExpression(
        queryDetails.getFilter(),
        indexProperty,
        "def @@throttleChannel: period(max((span(sys.timestamp(), @@span)->(end-start)) / 20, 1), 'ms'):const;\n"
            + channelsDef(channels, null),
        VALUE_FN_DEF,
        convertFnDef(displayUnit, channels, true),
        compressionPipe(compressionDetails, isText) + valuePipe(isText),
        metaImpl,
        lookupImpl(queryDetails.getLookup()),
        convertCallPipe(valueConvertCall, indexConvertCall, isText)
            + "  => @throttle @@throttleChannel by mnemonic\n");
  }

  /**
   * Throttled series with the default value conversion and no index conversion.
   */
  @Nullable
  public String expressionForThrottledChannelsSeries(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      @NotNull Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      @NotNull AssetRequest assetRequest,
      CompressionDetails compression,
      boolean isText) {
    return expressionForThrottledChannelsSeries(
        queryDetails,
        indexProperty,
        channels,
        displayUnit,
        assetRequest,
        compression,
        "  => convert(value, mnemonic), mnemonic every item\n",
        null,
        isText);
  }

  /**
   * Builds a query that evaluates calculated curves. Each requested channel found in the catalog
   * contributes its formula parameters as input channels and one calc function call. Its color,
   * unit, precision and description go into the override maps. Inputs go through agg, the last
   * value per channel over the last minute. The calc calls are appended as a final pipe after the
   * metadata clause.
   */
  @Nullable
  public String expressionForCalculatedChannels(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest,
      String indexConvertCall,
      boolean isText) {
    // Insertion-ordered collections keep the generated text in the order of the channel set. The
    // function-call set also collapses identical call strings.
    LinkedHashSet<String> inputChannels = new LinkedHashSet<>();
    LinkedHashSet<String> functionCalls = new LinkedHashSet<>();
    LinkedHashMap<String, String> colors = new LinkedHashMap<>();
    LinkedHashMap<String, String> uoms = new LinkedHashMap<>();
    LinkedHashMap<String, String> precisions = new LinkedHashMap<>();
    LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
    for (String channel : channels) {
      CalculatedCurve curve = calculatedCurves.getCurve(channel);
      // Channels missing from the catalog add no calc call or overrides, but they still reach
      // @@outputChannels and the metadata scope.
      if (curve == null) continue;

      String color = curve.color();
      if (!Strings.isNullOrEmpty(color)) colors.put(channel, color);

      String defaultUom = curve.unit();
      Integer defaultPrecision = curve.precision() != null ? curve.precision().intValue() : null;
      String displayUnitUom = null;
      Integer displayUnitPrecision = null;
      // Display-unit data is read only when the curve has a unit or a precision of its own. A
      // curve with neither gets no unit or precision override even if the display unit defines
      // one.
      if (!Strings.isNullOrEmpty(defaultUom) || defaultPrecision != null) {
        if (displayUnit != null) {
          DisplayUnitData dataForMnemonic = displayUnit.getDataForMnemonic(channel);
          if (dataForMnemonic != null) {
            displayUnitUom = dataForMnemonic.getUnit();
            displayUnitPrecision = dataForMnemonic.getPrecision();
          }
        }
        // The display unit wins over the curve unit. A curve in m with a display unit of ft stores
        // ft.
        if (defaultUom != null || displayUnitUom != null)
          uoms.put(channel, displayUnitUom != null ? displayUnitUom : defaultUom);
        // Same rule for precision. A curve precision of 2 with a display precision of 4 stores
        // "4".
        if (defaultPrecision != null || displayUnitPrecision != null)
          precisions.put(
              channel,
              displayUnitPrecision != null
                  ? displayUnitPrecision.toString()
                  : defaultPrecision.toString());
      }
      String description = curve.description();
      if (!Strings.isNullOrEmpty(description)) descriptions.put(channel, description);

      // Parameters from all curves are merged into one set, so a parameter shared by two formulas
      // is listed once.
      Set<String> parameters = calculatedCurves.getCurveParameters(curve);
      inputChannels.addAll(parameters);
      Integer finalPrecision = displayUnitPrecision != null ? displayUnitPrecision : defaultPrecision;
      // The curve unit is the source and the display unit is the target, so fnCall adds a
      // conversion only when the display unit also has data for this channel.
      functionCalls.add(fnCall(channel, parameters, defaultUom, displayUnitUom, finalPrecision));
    }
    // This pipe is concatenated after makeExpression's result, so it follows the metadata clause.
    String outputImpl = "\n  => " + COMMA_JOINER.join(functionCalls);

    // With no input parameters, an empty request returns null. Otherwise the formulas read no
    // channel data and are driven by " every second" instead.
    if (inputChannels.isEmpty()) {
      if (channels.isEmpty()) return null;
      outputImpl += " every second";
    }
    // Passing the requested channels as outputs also defines @@outputChannels. The "extra"
    // parameter is filtered out of @@channels and instead turned on the curve_extra column in
    // aggImpl. Only the index conversion is applied, because the value conversion is null.
    return makeExpression(
        queryDetails.getFilter(),
        indexProperty,
        channelsDef(inputChannels, channels),
        AGG_FN_DEF,
        convertFnDef(displayUnit, inputChannels, false),
        aggImpl("over last minute every item", inputChannels.contains("extra")),
        metaImpl(
            queryDetails.getAssetId(),
            colors,
            uoms,
            precisions,
            descriptions,
            queryDetails.getAssetName(),
            queryDetails.getLookup(),
            assetRequest,
            channels),
        lookupImpl(queryDetails.getLookup()),
        convertCallPipe(null, indexConvertCall, isText)) + outputImpl;
  }

  /**
   * Calculated channels with no index conversion, treated as non-text.
   */
  public String expressionForCalculatedChannels(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest) {
    return expressionForCalculatedChannels(queryDetails, indexProperty, channels, displayUnit, assetRequest, "", false);
  }

  @Nullable
  public String expressionForThrottledCalculatedChannels(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest,
      String valueConvertCall,
      String indexConvertCall,
      boolean isText) {
    LinkedHashSet<String> inputChannels = new LinkedHashSet<>();
    LinkedHashSet<String> functionCalls = new LinkedHashSet<>();
    LinkedHashMap<String, String> colors = new LinkedHashMap<>();
    LinkedHashMap<String, String> uoms = new LinkedHashMap<>();
    LinkedHashMap<String, String> precisions = new LinkedHashMap<>();
    LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
    for (String channel : channels) {
      CalculatedCurve curve = calculatedCurves.getCurve(channel);
      if (curve == null) continue;

      String color = curve.color();
      if (!Strings.isNullOrEmpty(color)) colors.put(channel, color);

      String defaultUom = curve.unit();
      Integer defaultPrecision = curve.precision() != null ? curve.precision().intValue() : null;
      String displayUnitUom = null;
      Integer displayUnitPrecision = null;
      if (!Strings.isNullOrEmpty(defaultUom) || defaultPrecision != null) {
        if (displayUnit != null) {
          DisplayUnitData dataForMnemonic = displayUnit.getDataForMnemonic(channel);
          if (dataForMnemonic != null) {
            displayUnitUom = dataForMnemonic.getUnit();
            displayUnitPrecision = dataForMnemonic.getPrecision();
          }
        }
        if (defaultUom != null || displayUnitUom != null)
          uoms.put(channel, displayUnitUom != null ? displayUnitUom : defaultUom);
        if (defaultPrecision != null || displayUnitPrecision != null)
          precisions.put(
              channel,
              displayUnitPrecision != null
                  ? displayUnitPrecision.toString()
                  : defaultPrecision.toString());
      }
      String description = curve.description();
      if (!Strings.isNullOrEmpty(description)) descriptions.put(channel, description);

      Set<String> parameters = calculatedCurves.getCurveParameters(curve);
      inputChannels.addAll(parameters);
      Integer finalPrecision = displayUnitPrecision != null ? displayUnitPrecision : defaultPrecision;
      functionCalls.add(fnCall(channel, parameters, defaultUom, displayUnitUom, finalPrecision));
    }
    String outputImpl = "\n  => " + COMMA_JOINER.join(functionCalls);

    // Same empty-input rule as the unthrottled variant. The throttle is still appended after "
    // every second".
    if (inputChannels.isEmpty()) {
      if (channels.isEmpty()) return null;
      outputImpl += " every second";
    }
    // The throttle line is added after outputImpl, so it limits the calculated outputs rather than
    // the raw inputs.
    return makeExpression(
        queryDetails.getFilter(),
        indexProperty,
        "def @@throttleChannel: period(max((span(sys.timestamp(), @@span)->(end-start)) / 20, 1), 'ms'):const;\n"
            + channelsDef(inputChannels, channels),
        AGG_FN_DEF,
        convertFnDef(displayUnit, inputChannels, false),
        aggImpl("over last minute every item", inputChannels.contains("extra")),
        metaImpl(
            queryDetails.getAssetId(),
            colors,
            uoms,
            precisions,
            descriptions,
            queryDetails.getAssetName(),
            queryDetails.getLookup(),
            assetRequest,
            channels),
        lookupImpl(queryDetails.getLookup()),
        convertCallPipe(valueConvertCall, indexConvertCall, isText))
        + outputImpl + "\n  => @throttle @@throttleChannel by @@outputChannels";
  }

  /**
   * Throttled calculated channels with empty value and index conversions, treated as non-text.
   */
  public String expressionForThrottledCalculatedChannels(
      @NotNull AssetWidgetQueryDetails queryDetails,
      @NotNull String indexProperty,
      Set<String> channels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest) {
    return expressionForThrottledCalculatedChannels(queryDetails, indexProperty, channels, displayUnit, assetRequest, "", "", false);
  }

  /**
   * Builds one query that samples raw channels and calculated channels together every second. Raw
   * channels are both inputs and outputs; calculated channels add only their parameters as inputs.
   * The final pipe converts the raw outputs and then evaluates the calc calls.
   */
  @Nullable
  public String expressionForSampledChannels(
      @NotNull AssetWidgetQueryDetails queryDetails,
      String indexProperty,
      @NotNull Set<String> channels,
      @NotNull Set<String> calculatedChannels,
      @Nullable DisplayUnit displayUnit,
      AssetRequest assetRequest) {
    LinkedHashSet<String> functionCalls = new LinkedHashSet<>();
    LinkedHashMap<String, String> colors = new LinkedHashMap<>();
    LinkedHashMap<String, String> uoms = new LinkedHashMap<>();
    LinkedHashMap<String, String> precisions = new LinkedHashMap<>();
    LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
    // Raw channels seed both sets. Calculated channel names are never added to outputChannels;
    // they appear only as calc aliases.
    LinkedHashSet<String> inputChannels = new LinkedHashSet<>(channels);
    LinkedHashSet<String> outputChannels = new LinkedHashSet<>(channels);
    for (String channel : calculatedChannels) {
      CalculatedCurve curve = calculatedCurves.getCurve(channel);
      if (curve == null) continue;

      String color = curve.color();
      if (!Strings.isNullOrEmpty(color)) colors.put(channel, color);

      String defaultUom = curve.unit();
      Integer defaultPrecision = curve.precision() != null ? curve.precision().intValue() : null;
      String displayUnitUom = null;
      Integer displayUnitPrecision = null;
      if (!Strings.isNullOrEmpty(defaultUom) || defaultPrecision != null) {
        if (displayUnit != null) {
          DisplayUnitData dataForMnemonic = displayUnit.getDataForMnemonic(channel);
          if (dataForMnemonic != null) {
            displayUnitUom = dataForMnemonic.getUnit();
            displayUnitPrecision = dataForMnemonic.getPrecision();
          }
        }
        if (defaultUom != null || displayUnitUom != null)
          uoms.put(channel, displayUnitUom != null ? displayUnitUom : defaultUom);
        // Same precedence as the other builders: the display precision wins, otherwise the curve
        // precision.
        if (defaultPrecision != null || displayUnitPrecision != null) {
          Integer dp = displayUnitPrecision != null ? displayUnitPrecision : defaultPrecision;
          precisions.put(channel, dp.toString());
        }
      }
      String description = curve.description();
      if (!Strings.isNullOrEmpty(description)) descriptions.put(channel, description);

      Set<String> parameters = calculatedCurves.getCurveParameters(curve);
      inputChannels.addAll(parameters);
      Integer finalPrecision = displayUnitPrecision != null ? displayUnitPrecision : defaultPrecision;
      functionCalls.add(fnCall(channel, parameters, defaultUom, displayUnitUom, finalPrecision));
    }
    String outputImpl;
    // Inputs are empty only when there are no raw channels and no formula parameters. In that case
    // an empty calculated set returns null.
    if (inputChannels.isEmpty()) {
      if (calculatedChannels.isEmpty()) return null;
      outputImpl = "\n  => " + COMMA_JOINER.join(functionCalls) + " every second";
    } else {
      // When the calc list is empty, the comma is left out, so the pipe is just the raw
      // conversion.
      outputImpl =
          "\n  => convert(@@outputChannels!)!"
              + (!functionCalls.isEmpty() ? "," + COMMA_JOINER.join(functionCalls) : "");
    }
    // Order does not matter here, because metaImpl uses this set only for membership tests.
    HashSet<String> allChannels = new HashSet<>(channels);
    allChannels.addAll(calculatedChannels);
    // The convert call is "" because the conversion happens inside outputImpl.
    return makeExpression(
        queryDetails.getFilter(),
        indexProperty,
        channelsDef(inputChannels, outputChannels),
        AGG_FN_DEF,
        convertFnDef(displayUnit, inputChannels, false),
        aggImpl("over last minute every second", inputChannels.contains("extra")),
        metaImpl(
            queryDetails.getAssetId(),
            colors,
            uoms,
            precisions,
            descriptions,
            queryDetails.getAssetName(),
            queryDetails.getLookup(),
            assetRequest,
            allChannels),
        lookupImpl(queryDetails.getLookup()),
        "") + outputImpl;
  }

  @NotNull
  private String compressionPipe(CompressionDetails compressionDetails, boolean isText) {
    return !compressionDetails.isEnabled() || isText
        ? ""
        : "  => @compress.swingingDoor value#"
            + (compressionDetails.getMaxVariation() != null
                ? ", " + compressionDetails.getMaxVariation()
                : "")
            + (compressionDetails.getMaxOutputPeriod() != null
                ? ", " + compressionDetails.getMaxOutputPeriod()
                : "")
            + " by mnemonic\n";
  }

  @NotNull
  private String valuePipe(boolean isText) {
    // Numeric data gets the same # suffix used in the compression pipe, and text keeps plain
    // value.
    return "  => value" + (isText ? "" : "#") + ", mnemonic \n";
  }

  @NotNull
  private String convertCallPipe(@Nullable String valueConvertCall, @Nullable String indexConvertCall, boolean isText) {
    // Text data keeps only the index conversion. Null arguments become "", so either part may be
    // absent.
    return (isText ? "" : Strings.nullToEmpty(valueConvertCall)) + Strings.nullToEmpty(indexConvertCall);
  }

  @NotNull
  private String makeExpression(
      @NotNull String filter,
      @NotNull String indexProperty,
      @NotNull String channelsDef,
      @NotNull String aggFnDef,
      @NotNull String convertFnDef,
      @NotNull String aggImpl,
      @NotNull String metaImpl,
      @NotNull String lookupValueDef,
      @NotNull String convertCall) {
    // Every def line comes before the filter line, which reads @@channels. The impl pipes, the
    // conversion and the metadata clause follow in that order.
    return lookupValueDef
        + aggFnDef
        + channelsDef
        + convertFnDef
        + filterDef(filter, indexProperty)
        + aggImpl
        + convertCall
        + metaImpl;
  }

  private String channelsDef(Set<String> inputChannels, Set<String> outputChannels) {
    List<String> channels =
        inputChannels
            .stream()
            .filter(s -> !"extra".equalsIgnoreCase(s))
            .map(s -> String.format((Locale) null, "\"%s\"", escapeString(s)))
            .collect(Collectors.toList());
    StringBuilder expression =
        new StringBuilder()
            .append("def @@channels: (")
            .append(COMMA_JOINER.join(channels));
    // a trailing comma keeps a single element a tuple
    if (channels.size() == 1) expression.append(",");
    expression.append(");\n");
    // Only the calculated and sampled builders pass output channels. A null argument means no
    // @@outputChannels definition is emitted.
    if (outputChannels != null) {
      expression
          .append("def @@outputChannels: (")
          .append(
              COMMA_JOINER.join(
                  outputChannels
                      .stream()
                      .map(s -> String.format((Locale) null, "\"%s\"", escapeString(s)))
                      .collect(Collectors.toList())));
      if (outputChannels.size() == 1) expression.append(",");
      expression.append(");\n");
    }
    return expression.toString();
  }

  /**
   * Emits two maps, channel to display unit and channel to display precision, using null for
   * channels without display data, followed by convertValue and one form of convert. A channel A
   * shown in ft contributes "A","ft" to the unit map and "A",null to the precision map when it has
   * no display precision.
   */
  private String convertFnDef(
      DisplayUnit displayUnit, Set<String> inputChannels, Boolean isDefaultChannel) {
    StringBuilder expression =
        new StringBuilder()
            .append("def @@display_units: newmap(")
            .append(
                COMMA_JOINER.join(
                    inputChannels
                        .stream()
                        .map(
                            channel -> {
                              String unit = null;
                              if (displayUnit != null) {
                                DisplayUnitData dataForMnemonic =
                                    displayUnit.getDataForMnemonic(channel);
                                unit = dataForMnemonic != null ? dataForMnemonic.getUnit() : null;
                              }
                              return "\"" + escapeString(channel) + "\"," + (unit != null ? "\"" + escapeString(unit) + "\"" : "null");
                            })
                        .collect(Collectors.toList())))
            .append("); \n");
    expression
        .append("def @@display_precisions: newmap(")
        .append(
            COMMA_JOINER.join(
                inputChannels
                    .stream()
                    .map(
                        channel -> {
                          Number precision = null;
                          if (displayUnit != null) {
                            DisplayUnitData dataForMnemonic =
                                displayUnit.getDataForMnemonic(channel);
                            precision =
                                dataForMnemonic != null ? dataForMnemonic.getPrecision() : null;
                          }
                          return "\"" + escapeString(channel) + "\"," + (precision != null ? "" + precision + "" : "null");
                        })
                    .collect(Collectors.toList())))
        .append("); \n");
    // convertValue converts only when a target unit exists. The source unit defaults to the curve
    // unit, and the target is the display unit or the curve unit. The result is rounded to the
    // display precision, else the curve precision, else 10, and is capped at 10, so a precision of
    // 12 rounds to 10.
    expression
        .append(
            "def convertValue(channel, value, sourceUnit): (@@display_units[channel] ?? sourceUnit) != null ?"
                + " value#curve_unit_convert(sourceUnit ?? curve_unit(channel), @@display_units[channel] ?? curve_unit(channel)):round((@@display_precisions[channel] ?? curve_precision(channel) ?? 10):min(10)), value; \n");

    // The true branch defines a scalar convert(value, channel) for per-record series. The false
    // branch defines a per-channel def* convert(channel) that reads each channel's property.
    if (isDefaultChannel) {
      expression.append("def convert(value, channel): convertValue(channel, value, null) as value; \n");
    } else {
      expression.append("def* convert(channel): convertValue(channel, channel:property(), null)  as (channel); \n");
    }

    return expression.toString();
  }

  private String filterDef(String filter, String indexProperty) {
    return filter
        + " .timestamp:"
        + indexProperty
        + " "
        + indexProperty
        + ":* mnemonic!:@@channels\n";
  }

  @NotNull
  private String fnCall(
      String qualifier, Set<String> parameters, String fromUnit, String toUnit, Integer precision) {
    StringBuilder callBuilder = new StringBuilder("calc." + Escapes.safeIdentifier(qualifier) + "(");
    if (parameters != null)
      callBuilder.append(
          COMMA_JOINER.join(
              parameters.stream().map(Escapes::formatIdentifier).collect(Collectors.toList())));
    callBuilder.append(")");
    // Conversion requires both units to be non-empty, so a curve unit alone leaves the value in
    // its own unit.
    if (!Strings.isNullOrEmpty(fromUnit) && !Strings.isNullOrEmpty(toUnit))
      callBuilder
          .append("#curve_unit_convert('")
          .append(escapeString(fromUnit))
          .append("','")
          .append(escapeString(toUnit))
          .append("')");
    // Negative precisions are skipped, and the :min(10) caps larger values, so 12 rounds to 10
    // digits.
    if (precision != null && precision >= 0)
      callBuilder.append(":round((").append(precision).append("):min(10))");
    callBuilder.append(" as ");
    callBuilder.append(Escapes.formatIdentifier(qualifier));
    return callBuilder.toString();
  }

  @NotNull
  private String aggImpl(String window, boolean hasExtra) {
    return String.format(
        (Locale) null, AGG_IMPL_TEMPLATE, hasExtra ? ", curve_extra(extra) as extra" : "", window);
  }

  @NotNull
  private String metaImpl(
      String assetId,
      LinkedHashMap<String, String> colors,
      LinkedHashMap<String, String> uoms,
      LinkedHashMap<String, String> precisions,
      LinkedHashMap<String, String> descriptions,
      String assetName,
      String lookup,
      AssetRequest assetRequest,
      Set<String> channels) {
    // Precisions use unquoted values so they stay numeric, while colors, units and descriptions
    // are quoted strings.
    String meta =
        String.format(
            (Locale) null,
            META_IMPL_TEMPLATE,
            colors != null && !colors.isEmpty() ? " + newmap(" + zip(colors) + ")" : "",
            uoms != null && !uoms.isEmpty() ? " + newmap(" + zip(uoms) + ")" : "",
            precisions != null && !precisions.isEmpty()
                ? " + newmap(" + zipUnquotedValue(precisions) + ")"
                : "",
            descriptions != null && !descriptions.isEmpty()
                ? " + newmap(" + zip(descriptions) + ")"
                : "");

    if(!Strings.isNullOrEmpty(assetId))
      meta += ",\n    " + String.format((Locale) null, ASSET_ID_META_TEMPLATE, assetId);

    if(!Strings.isNullOrEmpty(assetName))
      meta += ",\n    " + String.format((Locale) null, ASSET_NAME_META_TEMPLATE, assetName);

    if(!Strings.isNullOrEmpty(lookup))
      meta += ",\n    " + String.format((Locale) null, LOOKUP_NAME_META_TEMPLATE, "'" + escapeString(lookup) + "'");

    // Regular and calculated request channels are searched together, and only those whose
    // qualifier is in the channel set are kept.
    List<AssetChannel> allRequestChannels = new ArrayList<>(assetRequest.getChannels());
    allRequestChannels.addAll(assetRequest.getCalculatedChannels());

    List<AssetChannel> scopeChannels = allRequestChannels
        .stream()
        .filter(c -> channels.contains(c.getQualifier()))
        .collect(Collectors.toList());

    LinkedHashMap<String, String> assetChannels = getAssetMetaConfig(scopeChannels);

    // This entry is emitted even with no matching channels, as newmap('channels',newmap()).
    meta += ",\n    " + String.format((Locale) null, ASSET_CONFIG_META_TEMPLATE, "newmap(" + zipUnquotedValue(assetChannels) + ")");

    return meta;
  }

  /**
   * Returns a map with the single key "channels", whose value is a newmap from qualifier to that
   * channel's threshold and axis bounds. Each bound is wrapped in convertValue so it is shown in
   * the same unit as the data. A repeated qualifier keeps the last entry. All four bound wrappers
   * are dereferenced, so they must not be null.
   */
  private LinkedHashMap<String, String> getAssetMetaConfig(List<AssetChannel> channels) {
    LinkedHashMap<String, String> assetMetaConfig = new LinkedHashMap<>();
    LinkedHashMap<String, String> assetChannelConfig = new LinkedHashMap<>();

    if(!channels.isEmpty()) {
      channels.forEach(assetChannel -> {
        LinkedHashMap<String, String> channelsMetaConfig = new LinkedHashMap<>();

        String qualifier = assetChannel.getQualifier();
        AssetChannel.UnitValueWrapper thresholdMin = assetChannel.getThresholdMin();
        AssetChannel.UnitValueWrapper thresholdMax = assetChannel.getThresholdMax();
        AssetChannel.UnitValueWrapper axisMin = assetChannel.getAxisMin();
        AssetChannel.UnitValueWrapper axisMax = assetChannel.getAxisMax();

        // Only bounds with a value are emitted. A bound with a value but no unit falls back to the
        // curve unit in convertValue.
        if(thresholdMin.getValue() != null)
          channelsMetaConfig.put("thresholdMin", convertValueFn(qualifier, thresholdMin.getValue(), thresholdMin.getUnit()));

        if(thresholdMax.getValue() != null)
          channelsMetaConfig.put("thresholdMax", convertValueFn(qualifier, thresholdMax.getValue(), thresholdMax.getUnit()));

        if(axisMin.getValue() != null)
          channelsMetaConfig.put("axisMin", convertValueFn(qualifier, axisMin.getValue(), axisMin.getUnit()));

        if(axisMax.getValue() != null)
          channelsMetaConfig.put("axisMax", convertValueFn(qualifier, axisMax.getValue(), axisMax.getUnit()));

        // A channel with no bounds still gets an entry holding an empty newmap().
        assetChannelConfig.put(qualifier, "newmap(" + zipUnquotedValue(channelsMetaConfig) + ")");
      });
    }

    assetMetaConfig.put("channels", "newmap(" + zipUnquotedValue(assetChannelConfig) + ")");

    return assetMetaConfig;
  }

  private String convertValueFn(String qualifier, Double value) {
    // Passing null as the source unit makes convertValue fall back to curve_unit(channel). The
    // :const suffix is applied to the whole converted bound.
    return "(convertValue(\"" + escapeString(qualifier) + "\"," + value + ", null)):const";
  }

  private String convertValueFn(String qualifier, Double value, String sourceUnit) {
    // An empty unit is treated as missing, so "" and null give the same output.
    if (Strings.isNullOrEmpty(sourceUnit)) {
      return convertValueFn(qualifier, value);
    }

    return "(convertValue(\"" + escapeString(qualifier) + "\"," + value + ", \"" + escapeString(sourceUnit) + "\")):const";
  }

  @NotNull
  private String zip(LinkedHashMap<String, String> map) {
    return COMMA_JOINER.join(
        map.entrySet()
            .stream()
            .map(e -> "'" + escapeString(e.getKey()) + "','" + escapeString(e.getValue()) + "'")
            .collect(Collectors.toList()));
  }

  @NotNull
  private String zipUnquotedValue(LinkedHashMap<String, String> map) {
    return COMMA_JOINER.join(
        map.entrySet()
            .stream()
            .map(e -> "'" + escapeString(e.getKey()) + "'," + e.getValue() + "")
            .collect(Collectors.toList()));
  }
}
