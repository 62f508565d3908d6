package net.elsaza.liverig.talvitro.objects;

import java.util.List;
import java.util.Map;

/**
 * Parsed log: one header plus, when data was asked for, one row map per data row keyed by
 * mnemonic.
 */
public class LogData extends ParsedData {
    private AbstractLogHeader header;
    private List<Map<String, Object>> data;

    public AbstractLogHeader getHeader() {
        return header;
    }

    public void setHeader(AbstractLogHeader header) {
        this.header = header;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    /**
     * A null list means no data was asked for, so the parsers fill in the header only.
     */
    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
