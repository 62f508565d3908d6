/*
 * Chooses a Parser from the metadata's protocol name. WITS and CSV names are matched by prefix
 * first, because they carry options after the prefix that their parsers read. The other names must
 * match exactly, and TALVITRO also needs a version its parser accepts; anything else raises
 * UnknownFormat. The static is* predicates repeat these tests and treat a null name as matching
 * nothing.
 */
package net.elsaza.liverig.parser;

import net.elsaza.liverig.metadata.Metadata;
import net.elsaza.liverig.plugin.guava.base.Strings;

import org.jetbrains.annotations.Nullable;

public class ParserFactory {
    private static final String TALVITRO = "talvitro";
    /**
     * This is package-visible because WITSIRTSParser strips exactly this prefix before reading its
     * options, so the two must agree.
     */
    static final String WITSIRTSPREFIX = "wits;0";
    private static final String CSVPREFIX = "csv";
    private static final String OPCDA = "opcda";
    private static final String OPCUA = "opcua";
    private static final String RAW = "raw";

    public static Parser getParser(Metadata metadata) throws UnknownFormat {
        // The WITS check runs before the CSV one. Any name beginning "csv", such as "csv;null=NA",
        // goes to CSVRowParser rather than the switch.
        if (isWITSIRTS(metadata.source_protocol_name))
            return WITSIRTSParser.getParser(metadata);
        if (isCSV(metadata.source_protocol_name))
            return new CSVRowParser(metadata);
        switch (metadata.source_protocol_name) {
            case TALVITRO:
                if (TALVITROParser.isKnownVersion(metadata.source_protocol_version))
                    return new TALVITROParser(metadata);
                // TALVITRO with an unrecognised version falls through to UnknownFormat.
                break;
            case OPCDA:
                return new OPCDAParser(metadata);
            case OPCUA:
                return new OPCUAParser(metadata);
            case RAW:
                return new RawParser(metadata);
        }
        throw new UnknownFormat();
    }

    public static boolean isTALVITRO(@Nullable String source_protocol_name) {
        return TALVITRO.equals(source_protocol_name);
    }

    public static boolean isWITSIRTS(@Nullable String source_protocol_name) {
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

    /**
     * ETP is reported only for TALVITRO names whose version TALVITROParser accepts as ETP.
     */
    public static boolean isETP(@Nullable String source_protocol_name, @Nullable String source_protocol_version) {
        return isTALVITRO(source_protocol_name) && TALVITROParser.isETPVersion(source_protocol_version);
    }
}
