/*
 * Registers two storage indexes for the event type an asset is normalized with. One index covers
 * adjusted_index_timestamp plus mnemonic, and the other covers index_value plus mnemonic. Calls
 * with a null or empty event type do nothing.
 */
package net.elsaza.liverig.plugin.wells.well;

import net.elsaza.live.IndexDef;
import net.elsaza.live.Live;
import net.elsaza.liverig.plugin.assets.Asset;
import net.elsaza.liverig.plugin.assets.AssetNormalizerObserver;
import com.google.common.base.Strings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageIndexObserver implements AssetNormalizerObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(StorageIndexObserver.class);

    @NotNull
    private final Live.Index index;

    public StorageIndexObserver(@NotNull Live.Index index) {
        this.index = index;
    }

    @Override
    public synchronized void normalizing(@NotNull String id, @Nullable Asset asset, @Nullable String event_type) {

        if (Strings.isNullOrEmpty(event_type)) {
            return;
        }

        LOGGER.info("Registering indexes for {}", event_type);

        // Registration is attempted on every call for the event type. A failure is logged and
        // swallowed, so normalizing never fails here.
        try {
            index.registerIndex(new IndexDef(event_type, new String[]{"adjusted_index_timestamp", "mnemonic"}));
            index.registerIndex(new IndexDef(event_type, new String[]{"index_value", "mnemonic"}));
        } catch (Exception e) {
            LOGGER.error("Can't ensure the indexes for {}", event_type, e);
        }
    }
}
