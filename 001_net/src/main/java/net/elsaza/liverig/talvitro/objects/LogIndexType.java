package net.elsaza.liverig.talvitro.objects;

/**
 * Kind of index of a log. toString gives the indexType text as written in a TALVITRO document,
 * so DATE_TIME prints as "date time".
 */
public enum LogIndexType {
    DATE_TIME("date time"),
    ELAPSED_TIME("elapsed time"),
    LENGTH("length"),
    MEASURED_DEPTH("measured depth"),
    VERTICAL_DEPTH("vertical depth"),
    OTHER("other"),
    UNKNOWN("unknown");

    private final String value;

    LogIndexType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
