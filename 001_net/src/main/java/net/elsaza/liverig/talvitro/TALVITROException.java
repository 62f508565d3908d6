package net.elsaza.liverig.talvitro;

/**
 * Carries the store's numeric return value alongside the usual message and cause. In TALVITRO,
 * negative values are errors and positive values are success.
 */
public class TALVITROException extends Exception {

    /**
     * These constants name the return codes that this code distinguishes.
     */
    public static final short SUCCESS = 1;
    public static final short UNKNOWN_PARAMETER_ERROR = -199;
    public static final short PARSE_ERROR = -202;
    public static final short NO_MATCH = -204;
    public static final short UNKNOWN_PROGRAM_ERROR = -999;

    private final short returnValue;

    public TALVITROException(short returnValue) {
        this.returnValue = returnValue;
    }

    public TALVITROException(short returnValue, String message) {
        super(message);
        this.returnValue = returnValue;
    }

    public TALVITROException(short returnValue, String message, Throwable cause) {
        super(message, cause);
        this.returnValue = returnValue;
    }

    public TALVITROException(short returnValue, Throwable cause) {
        super(cause);
        this.returnValue = returnValue;
    }

    public short getReturnValue() {
        return returnValue;
    }
}
