package net.elsaza.liverig.plugin.widgets;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * A display unit set: the unit and precision a user wants for each channel, by mnemonic.
 */
public class DisplayUnit {
    private Map<String, Entry> channels = new HashMap<>();

    @Nullable
    public DisplayUnitData getDataForMnemonic(String mnemonic) {
        Entry entry = channels.get(mnemonic);
        return entry == null ? null : new DisplayUnitData(mnemonic, entry.unit, entry.precision);
    }

    private static class Entry {
        private String unit;
        private Integer precision;
    }
}
