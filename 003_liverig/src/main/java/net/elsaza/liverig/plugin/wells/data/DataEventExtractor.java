/*
 * Turns one dataset row into a list of per-curve event maps, and turns stored events back into
 * rows. extract reads the curve mnemonics from the settings and treats column 0 as the index. It
 * builds one map for each remaining non-null cell, holding the raw index value, the mnemonic, the
 * parsed value, the well name and a time, depth or named index field. asDatasetData groups events
 * by their "__itemPosition" number and rebuilds one row per group in header order, starting from
 * the raw index value that extract stored. Both directions use the shared Formatter for number and
 * date parsing.
 */
package net.elsaza.liverig.plugin.wells.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.elsaza.live.Event;
import net.elsaza.liverig.plugin.wells.dataset.CurveInfo;
import net.elsaza.liverig.plugin.wells.dataset.DatasetSettings;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataEventExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataEventExtractor.class);

    /**
     * Key under which extract stores the unparsed index cell; asDatasetData reads it back as
     * column 0 of each rebuilt row.
     */
    public static final String ORIGINAL_INDEX_VALUE = "__indexValue";

    private final Formatter formatter;

    public DataEventExtractor(Formatter formatter) {
        this.formatter = formatter;
    }

    /**
     * Same as the four-argument extract with skipRealtime false.
     */
    public List<Map<String, Object>> extract(List<Object> line, DatasetSettings datasetSettings, String wellName) throws Exception {
        return extract(line, datasetSettings, wellName, false);
    }

    /**
     * Column i of line is paired with curve i of the settings. For example, curves [time,
     * depth_value, rop], line [1000, 150, "12.5"], TIME index and date format "timestamp" give one
     * event: mnemonic rop, value 12.5, adjusted_index_timestamp 1000, depth_value 150. An empty
     * curve list or empty line throws at index 0, and a line with more cells than curves throws
     * from curves.get.
     */
    @NotNull
    public List<Map<String, Object>> extract(List<Object> line, DatasetSettings datasetSettings, String wellName, boolean skipRealtime) throws Exception {
        List<String> curves = datasetSettings.getCurves().stream().map(CurveInfo::getMnemonic)
                .collect(Collectors.toList());
        // This is -1 when there is no depth curve, so the skip and the depth copy below never
        // fire.
        int depthPosition = curves.indexOf("depth_value");
        String index = curves.get(0);
        Object indexValue = line.get(0);

        // Parsing the index before the loop makes a bad index throw even when the row would yield
        // no events.
        validateIndexValue(indexValue, datasetSettings);

        List<Map<String, Object>> events = new ArrayList<>();
        for (int i = 1; i < line.size(); i++) {
            // The depth column becomes a field of each event rather than an event of its own.
            if (i == depthPosition)
                continue;
            LinkedHashMap<String, Object> event = new LinkedHashMap<>();
            String key = curves.get(i);
            Object value = line.get(i);

            // Null cells and null mnemonics produce no event, so a row can yield fewer events than
            // it has curves.
            if (key == null || value == null) {
                continue;
            }

            event.put(ORIGINAL_INDEX_VALUE, indexValue);
            event.put("mnemonic", key);
            // tryParseNumber keeps non-numeric strings unchanged, so value is either a Double or
            // the original cell.
            event.put("value", formatter.tryParseNumber(value));
            if (wellName != null)
                event.put("well_name", wellName);

            // TIME turns the index into epoch milliseconds and DEPTH into a double under
            // depth_value. When the index type is neither, the first curve's own mnemonic is used
            // as the key.
            if (WellIndexType.TIME.equals(datasetSettings.getWellIndexType())) {
                event.put("adjusted_index_timestamp", formatter.parseDate(indexValue.toString(),
                        datasetSettings.getDateFormat(), datasetSettings.getTzOffset()));
                if (depthPosition >= 0)
                    event.put("depth_value", formatter.tryParseNumber(line.get(depthPosition)));
            } else if (WellIndexType.DEPTH.equals(datasetSettings.getWellIndexType())) {
                event.put("depth_value", formatter.parseNumber(indexValue));
            } else {
                event.put(index, formatter.parseNumber(indexValue));
            }
            // The flag is only added when true; when it is absent, the flag is off.
            if (skipRealtime)
                event.put("__skiprealtime", true);

            events.add(event);
        }

        return events;
    }

    private void validateIndexValue(Object indexValue, DatasetSettings datasetSettings) throws Exception {
        if (WellIndexType.TIME.equals(datasetSettings.getWellIndexType())) {
            formatter.parseDate(indexValue.toString(), datasetSettings.getDateFormat(), datasetSettings.getTzOffset());
        } else if (WellIndexType.DEPTH.equals(datasetSettings.getWellIndexType())) {
            formatter.parseNumber(indexValue);
        } else {
            formatter.parseNumber(indexValue);
        }
    }

    /**
     * Events with a missing or non-numeric position all fall into batch 0. Rows come out in the
     * HashMap's iteration order of positions, and each row has exactly headers.size() cells.
     */
    @NotNull
    public List<List<Object>> asDatasetData(DatasetSettings datasetSettings, List<Event> events) {
        List<CurveInfo> headers = datasetSettings.getCurves();
        Map<Integer, List<Event>> batches = new HashMap<>();
        List<List<Object>> list = new ArrayList<>();
        for (Event event : events) {
            int position = extractPosition(event);
            if (!batches.containsKey(position)) {
                batches.put(position, new ArrayList<>());
            }
            batches.get(position).add(event);
        }

        for (List<Event> batch : batches.values()) {
            List<Object> data = new ArrayList<>();
            // Column 0 is taken from the first event of the batch only.
            data.add(batch.get(0).get(ORIGINAL_INDEX_VALUE));

            for (int i = 1; i < headers.size(); i++) {
                String mnemonic = headers.get(i).getMnemonic();
                // A curve with no matching event adds a null cell, so the row keeps the header's
                // shape; the depth curve is taken from the depth carried inside the events.
                Object value = batch.stream().filter(e -> mnemonic.equals(e.get("mnemonic").toString())).findFirst()
                        .map(x -> x.get("value")).orElse(null);
                if (value == null && "depth_value".equals(mnemonic))
                    value = batch.get(0).get("depth_value");
                data.add(value);
            }

            list.add(data);
        }

        return list;
    }

    /**
     * A missing or non-numeric position maps to 0, and numbers are truncated by the int cast, so
     * 3.7 becomes 3.
     */
    private int extractPosition(Event event) {
        int position = 0;
        Object positionObj = event.get("__itemPosition");
        if (positionObj instanceof Number)
            position = (int) formatter.parseNumber(positionObj);
        return position;
    }
}
