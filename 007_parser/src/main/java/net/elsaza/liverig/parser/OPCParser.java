/*
 * Turns a map of items into events: adjacent map-valued items with equal timestamps share one
 * event object. Each object starts with that timestamp under liverig__index__timestamp, followed
 * by each item's whole map under its item id. Subclasses only supply the escaped-name prefix.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.metadata.Metadata;

abstract class OPCParser extends JsonParser {
    OPCParser(Metadata metadata) {
        super(metadata);
    }

    @Override
    protected void parse(Map<String, Object> items, EventBuilder output) throws ParseException, IOException {
        // event tells whether an event object is still open; eventTimestamp is the timestamp it
        // was opened with.
        boolean event = false;
        Object eventTimestamp = null;

        for (Map.Entry<String, Object> item : items.entrySet()) {
            if (!(item.getValue() instanceof Map))
                continue;

            String itemId = item.getKey();
            Map<?, ?> data = (Map<?, ?>) item.getValue();
            Object timestamp = data.get("timestamp");
            // Only neighbours join: A at t1, B at t1, C at t2, D at t1 gives three events, {A,B},
            // {C}, {D}; Objects.equals lets null timestamps group too.
            if (!event || !Objects.equals(timestamp, eventTimestamp)) {
                if (event) {
                    output.endObject(); // end last item/event
                    output.endEvent();
                }
                output.beginEvent();
                output.beginObject();
                event = true;
                eventTimestamp = timestamp;
                output.name("liverig__index__timestamp");
                value(output, eventTimestamp);
            }
            output.name(itemId);
            value(output, data);
        }

        // Closes the last open event; input without any map-valued item writes no event.
        if (event) {
            output.endObject();
            output.endEvent();
        }
    }
}
