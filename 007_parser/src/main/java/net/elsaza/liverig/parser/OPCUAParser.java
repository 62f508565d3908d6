/*
 * Uses the OPCParser timestamp grouping with "opcua" as the escaped-name prefix.
 */
package net.elsaza.liverig.parser;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;

public class OPCUAParser extends OPCParser {
    OPCUAParser(Metadata metadata) {
        super(metadata);
    }

    @Override
    @NotNull
    protected String escapedNamePrefix() {
        return "opcua";
    }
}
