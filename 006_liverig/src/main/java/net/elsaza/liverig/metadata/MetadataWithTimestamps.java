/*
 * Extends Metadata with a remote and a local timestamp. Its fromJson methods hide the parent's, so
 * the parsed object carries both timestamps.
 */
package net.elsaza.liverig.metadata;

import java.io.Reader;

public class MetadataWithTimestamps extends Metadata{
    public Long remoteTimestamp;
    public Long localTimestamp;

    public static MetadataWithTimestamps fromJson(Reader json) {
        return fromJson(json, MetadataWithTimestamps.class);
    }

    public static MetadataWithTimestamps fromJson(String json) {
        return fromJson(json, MetadataWithTimestamps.class);
    }
}
