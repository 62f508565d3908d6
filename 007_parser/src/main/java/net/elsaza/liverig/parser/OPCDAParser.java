package net.elsaza.liverig.parser;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.NotNull;

/**
 * OPC DA variant of the timestamp-grouping JSON parser; only the escaped name prefix differs.
 */
public class OPCDAParser extends OPCParser {
    OPCDAParser(Metadata metadata) {
        super(metadata);
    }

    @Override
    @NotNull
    protected String escapedNamePrefix() {
        return "opcda";
    }
}
