/*
 * Customizes the pipes functions named mnemonic and uom into per-key macros, @@channels.<key> and
 * @@channels.<key>.uom, each returning a value fixed at construction. The registry builds a new
 * instance for a key whenever that key's mnemonic may have changed, so the exported methods never
 * look anything up and simply return the captured strings.
 */
package net.elsaza.liverig.plugin.curves.identifier;

import com.google.common.base.Strings;
import net.elsaza.pipes.CustomizeFunction;
import net.elsaza.pipes.Export;
import net.elsaza.pipes.Function;
import net.elsaza.pipes.HelpData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurveIdentifierPipesFunction implements CustomizeFunction {

    @NotNull
    private final String key;
    @NotNull
    private final String mnemonic;
    @NotNull
    private final String uom;

    public CurveIdentifierPipesFunction(@NotNull final String key, @Nullable final String mnemonic,
                                        @Nullable final String uom) {
        // Each whitespace character in the key becomes an underscore, so the macro name contains
        // no spaces; for example "bit depth" gives @@channels.bit_depth.
        this.key = key.replaceAll("\\p{javaSpaceChar}", "_");
        // Nulls become empty strings, so the macro of an unidentified channel returns "" and never
        // null.
        this.mnemonic = Strings.nullToEmpty(mnemonic);
        this.uom = Strings.nullToEmpty(uom);
    }

    /**
     * Maps the original function's name to its macro name; any other function gets null.
     */
    @Override
    public String name(Function original) {
        switch (original.name()) {
            case "uom":
                return convertNameUom(key);
            case "mnemonic":
                return convertName(key);
            default:
                return null;
        }
    }

    private String convertName(String name) {
        return "@@channels." + name;
    }

    private String convertNameUom(String name) {
        return "@@channels." + name + ".uom";
    }

    @Override
    public HelpData help(Function original) {
        HelpData help = original.help();
        // In the usage text the function's own name is replaced by the key before the prefix is
        // added, so for key "bit_depth" a usage containing "uom" becomes "@@channels." followed by
        // that text with "bit_depth" in place of "uom", and then ".uom".
        switch (original.name()) {
            case "uom":
                return new HelpData("macro",
                        convertNameUom(key),
                        convertNameUom(help.usage().replace(help.name(), key)),
                        "Returns current " + key + " uom.",
                        help.since(),
                        help.docKey(),
                        "/admin#/channels",
                        null);
            case "mnemonic":
                return new HelpData("macro",
                        convertName(key),
                        convertName(help.usage().replace(help.name(), key)),
                        "Returns current " + key + " mnemonic.",
                        help.since(),
                        help.docKey(),
                        "/admin#/channels",
                        null);
            default:
                return null;
        }
    }

    @Override
    public String description(Function original) {
        return original.description();
    }

    @Export
    public String mnemonic() {
        return mnemonic;
    }

    @Export
    public String uom() {
        return uom;
    }
}
