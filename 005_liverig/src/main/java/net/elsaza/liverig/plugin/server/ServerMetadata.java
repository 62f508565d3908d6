/*
 * JSON-mapped metadata extending MetadataWithTimestamps with instance, version, realtime flag and
 * error list; both fromJson overloads delegate to the inherited parser with this class as the
 * target.
 */
package net.elsaza.liverig.plugin.server;

import java.io.Reader;
import java.util.List;

import net.elsaza.liverig.metadata.MetadataWithTimestamps;

public class ServerMetadata extends MetadataWithTimestamps {
    public String server_instance;
    public String server_version;
    public Boolean realtime;
    public List<String> server_errors;

    public static ServerMetadata fromJson(Reader reader) {
        return fromJson(reader, ServerMetadata.class);
    }

    public static ServerMetadata fromJson(String json) {
        return fromJson(json, ServerMetadata.class);
    }
}
