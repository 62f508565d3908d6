/*
 * Describes a data source and its capture session: program, instance, rig, source kind and
 * protocol, well and wellbore identifiers, requested index or date ranges, timing adjustments and
 * a data checksum. Field names are used as the JSON keys exactly as written, so renaming a field
 * changes the serialized form.
 */
package net.elsaza.liverig.metadata;

import java.io.Reader;
import java.util.Map;

public class Metadata extends JsonSerialized{
    public String program_name;
    public String program_version;

    public String instance;
    public String source_name;
    public String rig_name;
    public String source_kind;
    public String source_mode;
    public String source_protocol_name;
    public String source_protocol_version;

    public String uid_well;
    public String uid_wellbore;

    /**
     * These are boxed so that an absent key stays null. When serialized, Long fields become JSON
     * strings under the shared policy.
     */
    public Long capture_start_timestamp;
    public Long capture_timestamp;

    public String requested_start_index;
    public String requested_end_index;

    public String requested_start_date;
    public String requested_end_date;

    public String requested_index_type;

    public Long log_delay;

    public Long timestamp_adjustment;

    public Integer timezone_offset;

    public Long data_crc32;

    public Map<String, ?> ignoreData;

    public static Metadata fromJson(Reader json){
        return fromJson(json, Metadata.class);
    }

    public static Metadata fromJson(String json){
        return fromJson(json, Metadata.class);
    }
}
