/*
 * Wraps a list of wells as a single event with its own source-kind marker. The constructor stores
 * the list reference as given.
 */
package net.elsaza.liverig.metadata;

import java.io.Reader;
import java.util.List;

public class TalvitroTreeEvent extends JsonSerialized{
    public static final String SOURCE_KIND_TALVITRO_TREE = "__talvitro_tree__";

    public List<?> wells;

    public TalvitroTreeEvent(List<?> wells){
        this.wells = wells;
    }

    public static TalvitroTreeEvent fromJson(Reader json) {
        return fromJson(json, TalvitroTreeEvent.class);
    }
}
