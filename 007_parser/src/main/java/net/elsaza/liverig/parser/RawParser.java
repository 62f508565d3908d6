/*
 * Writes the whole decoded item map as one value in a single event, with no timestamp grouping,
 * using "raw" as the escaped-name prefix.
 */
package net.elsaza.liverig.parser;

import java.io.IOException;
import java.util.Map;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;

class RawParser extends JsonParser {
    RawParser(Metadata metadata) {
        super(metadata);
    }

    @Override
    @NotNull
    protected String escapedNamePrefix() {
        return "raw";
    }

    @Override
    protected void parse(Map<String, Object> items, EventBuilder output) throws ParseException, IOException {
        output.beginEvent(); // 1 event, 1 object
        value(output, items);
        output.endEvent();
    }
}
