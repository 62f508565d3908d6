/*
 * Picks a Parser from the metadata's source_protocol_name, and offers static predicates testing
 * the same names. WITS and CSV match by prefix, so options can follow the prefix in the name. The
 * other protocols need an exact name, and TALVITRO also a version that TALVITROParser accepts.
 */
package net.elsaza.liverig.parser;

import com.google.common.base.Strings;

import net.elsaza.liverig.metadata.Metadata;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses a parser from the metadata's protocol name and, for TALVITRO, its version.
 */
public class ParserFactory {
    private static final String TALVITRO = "talvitro";
    static final String WITSIRTSPREFIX = "wits;0";
    private static final String CSVPREFIX = "csv";
    private static final String OPCDA = "opcda";
    private static final String OPCUA = "opcua";
    private static final String RAW = "raw";

    public static Parser getParser(Metadata metadata) throws UnknownFormat {
        // Prefix checks run before the switch because names like "wits;0;metric" could never equal
        // a case label.
        if (isWITSIRTS(metadata.source_protocol_name))
            return WITSIRTSParser.getParser(metadata);
        if (isCSV(metadata.source_protocol_name))
            return new CSVRowParser(metadata);
        // A null name fails both prefix checks, which map null to empty, and then reaches this
        // switch, where Java throws NullPointerException.
        switch (metadata.source_protocol_name) {
            case TALVITRO:
                if (TALVITROParser.isKnownVersion(metadata.source_protocol_version))
                    return new TALVITROParser(metadata);
                // An unrecognised TALVITRO version falls through to UnknownFormat.
                break;
            case OPCDA:
                return new OPCDAParser(metadata);
            case OPCUA:
                return new OPCUAParser(metadata);
            case RAW:
                return new RawParser(metadata);
        }
        // Reached for any name with no case here, and for a TALVITRO version that isKnownVersion
        // rejects.
        throw new UnknownFormat();
    }

    public static boolean isTALVITRO(@Nullable String source_protocol_name) {
        return TALVITRO.equals(source_protocol_name);
    }

    public static boolean isWITSIRTS(@Nullable String source_protocol_name) {
        // Only the prefix is checked, so any text after "wits;0" selects WITS here and is then
        // judged by WITSIRTSParser.getParser.
        return Strings.nullToEmpty(source_protocol_name).startsWith(WITSIRTSPREFIX);
    }

    public static boolean isCSV(@Nullable String source_protocol_name) {
        return Strings.nullToEmpty(source_protocol_name).startsWith(CSVPREFIX);
    }

    public static boolean isOPCDA(@Nullable String source_protocol_name) {
        return OPCDA.equals(source_protocol_name);
    }

    public static boolean isOPCUA(@Nullable String source_protocol_name) {
        return OPCUA.equals(source_protocol_name);
    }

    public static boolean isRAW(@Nullable String source_protocol_name) {
        return RAW.equals(source_protocol_name);
    }

    public static boolean isETP(@Nullable String source_protocol_name, @Nullable String source_protocol_version) {
        // True only for the TALVITRO name together with the version "2.0", the sole one
        // isETPVersion accepts.
        return isTALVITRO(source_protocol_name) && TALVITROParser.isETPVersion(source_protocol_version);
    }
}
