/*
 * Describes one reprocess job for an asset (type and id) over a span, with an optional expand
 * amount, purge and source-timestamp flags, a parent id that links it to a batch, and status
 * listeners. The shorter constructors fill in an empty parent id and a fresh mutable listener
 * list.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NormalizerReprocessRequest {
    @NotNull
    private final String parentId;
    @NotNull
    private final String type;
    @NotNull
    private final String id;
    @NotNull
    private final String span;
    private final long expandSpan;
    private final boolean purge;
    private final boolean useSourceTimestamp;
    private final List<NormalizerReprocessStatusListener> listeners;

    public NormalizerReprocessRequest(@NotNull String type, @NotNull String id, @NotNull String span, long expandSpan, boolean purge, boolean useSourceTimestamp) {
        this("", type, id, span, expandSpan, purge, useSourceTimestamp);
    }

    public NormalizerReprocessRequest(@NotNull String parentId, @NotNull String type, @NotNull String id, @NotNull String span, long expandSpan, boolean purge, boolean useSourceTimestamp) {
        this(parentId, type, id, span, expandSpan, purge, useSourceTimestamp, new ArrayList<>());
    }

    /**
     * The listener list is stored by reference, not copied, so later changes by the caller show up
     * in getListeners.
     */
    public NormalizerReprocessRequest(@NotNull String parentId, @NotNull String type, @NotNull String id, @NotNull String span, long expandSpan, boolean purge, boolean useSourceTimestamp, List<NormalizerReprocessStatusListener> listeners) {
        this.parentId = parentId;
        this.type = type;
        this.id = id;
        this.span = span;
        this.expandSpan = expandSpan;
        this.purge = purge;
        this.useSourceTimestamp = useSourceTimestamp;
        this.listeners = listeners;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getSpan() {
        return span;
    }

    public long getExpandSpan() {
        return expandSpan;
    }

    public boolean isPurge() {
        return purge;
    }

    public boolean useSourceTimestamp() {
        return useSourceTimestamp;
    }

    /**
     * Example: no parent, type well, id 7, span "last day", expand 3600 and purge give
     * "well/7/span(last day)/expand(3600)/purge". The parent prefix appears only when it is
     * non-empty, and the suffixes always come in the order expand, index_timestamp, purge.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!parentId.equals("")) {
            sb.append(parentId).append("/");
        }
        sb.append(type).append('/').append(id);
        sb.append("/span(").append(span).append(')');
        if (expandSpan > 0)
            sb.append("/expand(").append(expandSpan).append(')');
        if(useSourceTimestamp)
            sb.append("/index_timestamp");
        if (purge)
            sb.append("/purge");
        return sb.toString();
    }

    @NotNull
    public String getParentId() {
        return parentId;
    }

    public List<NormalizerReprocessStatusListener> getListeners() {
        return listeners;
    }

    public void addStatusListener(@NotNull NormalizerReprocessStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * The copy's listener list is null, so getListeners returns null there and addStatusListener
     * on it throws NullPointerException.
     */
    public NormalizerReprocessRequest withoutCallBacks() {
        return new NormalizerReprocessRequest(parentId, type, id, span, expandSpan, purge, useSourceTimestamp, null);
    }
}
