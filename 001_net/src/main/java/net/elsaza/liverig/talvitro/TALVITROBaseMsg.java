/*
 * Maps store return codes to their message texts. The table is filled once in the static block and
 * then only read through getBaseMsg, and the private constructor keeps the class from being
 * instantiated.
 */
package net.elsaza.liverig.talvitro;

import java.util.HashMap;
import java.util.Map;

/**
 * The message text for each store return code this code gives back; positive codes are
 * successes, negative ones failures.
 */
public class TALVITROBaseMsg {

    /**
     * Keys are Short, and getBaseMsg's short argument is boxed to Short for the lookup, so each
     * put casts its literal; an int literal would box to Integer and never be found.
     */
    private static final Map<Short, String> MESSAGES = new HashMap<>();

    static {
        // Codes 1 and 2 are the only positive entries; every other entry is a failure.
        MESSAGES.put((short) 1, "Function completed successfully");
        MESSAGES.put((short) 2, "Function completed successfully; the result was truncated");
        MESSAGES.put((short) -199, "Unknown parameter error");
        MESSAGES.put((short) -202, "The input document could not be parsed");
        MESSAGES.put((short) -204, "No data-object matches the request");
        MESSAGES.put((short) -407, "The data-object type is missing");
        MESSAGES.put((short) -408, "The input document is missing");
        MESSAGES.put((short) -409, "The input document does not match the data-object type or a supported version");
        MESSAGES.put((short) -414, "The function is not supported for this data-object type");
        MESSAGES.put((short) -415, "The uid of the data-object or of a parent is missing");
        MESSAGES.put((short) -423, "The requested data version is not supported");
        MESSAGES.put((short) -433, "The data-object to update does not exist");
        MESSAGES.put((short) -434, "The mnemonic list is missing");
        MESSAGES.put((short) -444, "Only one data-object is allowed in the input document");
        MESSAGES.put((short) -470, "The data-object type is not supported");
        MESSAGES.put((short) -999, "Unknown program error");
    }

    private TALVITROBaseMsg() {
    }

    /**
     * A code with no text of its own gives "Unknown return value".
     */
    public static String getBaseMsg(short result) {
        // For example, getBaseMsg((short) -204) gives "No data-object matches the request", while
        // getBaseMsg((short) 3) gives "Unknown return value".
        return MESSAGES.getOrDefault(result, "Unknown return value");
    }
}
