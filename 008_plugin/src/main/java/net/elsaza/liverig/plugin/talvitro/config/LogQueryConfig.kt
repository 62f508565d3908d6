/*
 * Exposes one Log's identity and index settings through LogConfig. Each getter reads the wrapped
 * log or `well` on every access, so nothing is cached except the renamer. The curves map is
 * rebuilt from standardCurves on each read. Equality and hashing use only uidWell, uidWellbore and
 * the log uid, so configs built with different curve filters still compare equal.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.Objects
import java.util.function.Function

import net.elsaza.liverig.plugin.talvitro.DataType
import net.elsaza.liverig.plugin.talvitro.FilteredCurves
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.objects.LogCurveInfo
import net.elsaza.liverig.plugin.talvitro.queryable.Log

/**
 * Query config for one TALVITRO log; index settings come from the well config, and curve names pass
 * through the mnemonic renamer.
 */
open class LogQueryConfig(
    protected val standardCurves: FilteredCurves,
    config: TALVITROExtensionConfig,
    log: Log
) : QueryConfig(config, log), LogConfig {

    protected val log: Log
        get() = this.obj as Log

    override val talvitroObject: String
        get() = "log"

    override val uid: String
        get() = log.uid()

    override val name: String
        get() = log.name()

    override val timestampMnemonic: String
        get() = well.timestamp_mnemonic()

    override val depthMnemonic: String
        get() = well.depth_mnemonic()

    override val depthUnit: String
        get() = well.depth_unit()

    override val indexMnemonic: String
        get() = well.index_mnemonic()

    override val indexUnit: String
        get() = well.index_unit()

    override val indexDataType: String
        get() = well.index_data_type()

    override val includeExtra: Boolean
        get() = well.include_extra()

    /**
     * Log configs always report NORMALIZED data and never raw, regardless of the well settings.
     */
    override val dataType: DataType
        get() = DataType.NORMALIZED

    /**
     * Evaluated once at construction, unlike the getters above; later changes to config do not
     * reach an existing instance.
     */
    override val renamer: Function<String, String> = config.mnemonicRenamer(log)

    /**
     * mapValues keeps the original map keys, so only the LogCurveInfo carries the renamed
     * mnemonic. If the renamer maps "ROP" to "ROP_1", the entry stays under key "ROP" with a value
     * named "ROP_1", keeping the curve's own unit.
     */
    override val curves: Map<String, LogCurveInfo>
        get() = standardCurves.getCurves(log).mapValues { (key, curve) -> LogCurveInfo(renamer.apply(key), curve.unit()) }

    override val raw: Boolean
        get() = false

    /**
     * The javaClass check means an instance of a subclass never equals a plain LogQueryConfig,
     * even with the same uids.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LogQueryConfig

        if (uidWell != other.uidWell) return false
        if (uidWellbore != other.uidWellbore) return false
        if (uid != other.uid) return false

        return true
    }

    /**
     * Uses the same three fields as equals, so equal configs collide in hash-based sets and maps.
     */
    override fun hashCode(): Int {
        return Objects.hash(uidWell, uidWellbore, uid)
    }

    override fun toString(): String {
        return "LogQueryConfig(uidWell=$uidWell, uidWellbore=$uidWellbore, uid=$uid)"
    }
}
