/*
 * Holds the fixed parameters of one batch reprocess: the assets, the span and its options, the
 * comment, the requesting user, and the id that names the batch. The shorter constructors fill the
 * id with a random UUID, the one taking an id keeps the given id, and the UserDef form first
 * converts the user to UserData.
 */
package net.elsaza.liverig.plugin.normalizer;

import java.util.List;
import java.util.UUID;

import net.elsaza.live.UserDef;
import net.elsaza.liverig.plugin.assets.AssetInfo;
import net.elsaza.liverig.plugin.data.UserData;

import org.jetbrains.annotations.NotNull;

public class NormalizerBatchReprocessRequest {

    /**
     * Batch id: sub-requests are created with it, and history skips or recovers batches by it.
     */
    @NotNull
    private final String id;

    /**
     * Stored as passed rather than copied, so the status and history code see the caller's list.
     */
    @NotNull
    private final List<AssetInfo> assets;

    @NotNull
    private final String span;
    /**
     * The boxed options may be null; nothing here fills in defaults.
     */
    private final Long expandSpan;
    private final Boolean purge;
    private final Boolean useSourceTimestamp;
    private final String comment;
    private final UserData user;
    private final Integer timezoneOffsetStart;
    private final Integer timezoneOffsetEnd;
    private final Integer retry;

    public NormalizerBatchReprocessRequest(@NotNull List<AssetInfo> assets,
                                           @NotNull String span,
                                           Long expandSpan,
                                           Boolean purge,
                                           Boolean useSourceTimestamp,
                                           Integer timezoneOffsetStart,
                                           Integer timezoneOffsetEnd,
                                           String comment,
                                           UserData user,
                                           Integer retry) {

        // Each new request gets a fresh random UUID, so two batches with identical options still
        // have different ids.
        this(assets, span, expandSpan, purge, useSourceTimestamp, timezoneOffsetStart, timezoneOffsetEnd, comment, user, UUID.randomUUID().toString(), retry);
    }

    /**
     * Takes the id as given, with no check that it is non-empty.
     */
    public NormalizerBatchReprocessRequest(@NotNull List<AssetInfo> assets,
                                           @NotNull String span,
                                           Long expandSpan,
                                           Boolean purge,
                                           Boolean useSourceTimestamp,
                                           Integer timezoneOffsetStart,
                                           Integer timezoneOffsetEnd,
                                           String comment,
                                           UserData user,
                                           @NotNull String id,
                                           Integer retry) {
        this.id = id;
        this.assets = assets;
        this.span = span;
        this.expandSpan = expandSpan;
        this.purge = purge;
        this.useSourceTimestamp = useSourceTimestamp;
        this.timezoneOffsetStart = timezoneOffsetStart;
        this.timezoneOffsetEnd = timezoneOffsetEnd;
        this.comment = comment;
        this.user = user;
        this.retry = retry;
    }

    public NormalizerBatchReprocessRequest(@NotNull List<AssetInfo> assets,
                                           @NotNull String span,
                                           Long expandSpan,
                                           Boolean purge,
                                           Boolean useSourceTimestamp,
                                           Integer timezoneOffsetStart,
                                           Integer timezoneOffsetEnd,
                                           String comment,
                                           UserDef user,
                                           Integer retry) {
        // intValue narrows the user id to int, so values beyond int range do not keep their value.
        this(assets, span, expandSpan, purge, useSourceTimestamp, timezoneOffsetStart, timezoneOffsetEnd, comment, new UserData(
                user.getId().intValue(), user.getDisplayName(), user.isSuperuser()), retry);
    }

    @NotNull
    public List<AssetInfo> getAssets() {
        return assets;
    }

    @NotNull
    public String getSpan() {
        return span;
    }

    public Long getExpandSpan() {
        return expandSpan;
    }

    public Boolean isPurge() {
        return purge;
    }

    public Boolean isUseSourceTimestamp() {
        return useSourceTimestamp;
    }

    public String getComment() {
        return comment;
    }

    public UserData getUser() {
        return user;
    }

    /**
     * The parent key that ties sub-task events and the running status to this batch.
     */
    @NotNull
    public String getId() {
        return id;
    }

    public Integer getTimezoneOffsetStart() {
        return timezoneOffsetStart;
    }

    public Integer getTimezoneOffsetEnd() {
        return timezoneOffsetEnd;
    }
}
