/*
 * Adapts a Log queryable into a LogConfig, reading most values from the log's object configuration
 * on each access. Curves come from the standard curve filter, with their names passed through a
 * renamer that is built once at construction from the log's curve map. Timestamp keys are adjusted
 * for raw data and for index-valued events. Identity rests only on well, wellbore and log uid,
 * which lets instances act as map keys for per-query state.
 */
package net.elsaza.liverig.plugin.talvitro.config

import java.util.Objects
import java.util.function.Function

import net.elsaza.liverig.plugin.talvitro.DataType
import net.elsaza.liverig.plugin.talvitro.FilteredCurves
import net.elsaza.liverig.plugin.talvitro.ObjectConfig
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.objects.LogCurveInfo
import net.elsaza.liverig.plugin.talvitro.queryable.Log

open class LogObjectQueryConfig(
        protected val standardCurves: FilteredCurves,
        talvitroExtensionConfig: TALVITROExtensionConfig,
        config: ObjectConfig,
        queryable: Log) : ObjectQueryConfig(talvitroExtensionConfig, config, queryable), LogConfig {

    /**
     * Relies on the object given to the superclass being the Log passed to this constructor.
     */
    protected val log: Log
        get() = obj as Log

    override val talvitroObject: String
        get() = "log"

    override val uid: String
        get() = log.uid()

    override val name: String
        get() = log.name()

    override val timestampMnemonic: String
        get() = log.objectConfig().timestampMnemonic()

    override val depthMnemonic: String
        get() = log.objectConfig().depthMnemonic()

    override val depthUnit: String
        get() = log.objectConfig().depthUnit()

    override val indexMnemonic: String
        get() = log.objectConfig().indexMnemonic()

    override val indexUnit: String
        get() = log.objectConfig().indexUnit()

    override val indexDataType: String
        get() = if (TALVITROExtensionConfig.IndexType.DATE_TIME == log.objectConfig().indexType())
                "date time" else "double"

    override val includeExtra: Boolean
        get() = log.objectConfig().includeExtra()

    override val dataType: DataType
        get() = log.objectConfig().dataType()

    /**
     * Unlike the getters around it, this is evaluated once when the object is built.
     */
    override val renamer: Function<String, String> = talvitroExtensionConfig.mnemonicRenamer(log.objectConfig().curveMap())

    /**
     * Each access refilters the standard curves; the map keeps the original mnemonics as keys,
     * while each value carries the renamed name and the original unit.
     */
    override val curves: Map<String, LogCurveInfo>
        get() = standardCurves.getCurves(log)
                .mapValues { (key, value) -> LogCurveInfo(renamer.apply(key), value.unit())}

    /**
     * Only RAW data overrides the parent key: a DATE_TIME index uses the timestamp entry, and any
     * other index uses the numeric index value.
     */
    override val timestampKey: String
        get() = if(DataType.RAW == log.objectConfig().dataType()){
            if(TALVITROExtensionConfig.IndexType.DATE_TIME == log.objectConfig().indexType()){
                "liverig__index__timestamp"
            } else {
                "liverig__index.value"
            }
        } else { super.timestampKey }
    /**
     * Maps the numeric index key to "timestamp" and passes any other key through unchanged.
     */
    override val eventTimestampKey: String
        get() = super.eventTimestampKey.let{ if("liverig__index.value" == it){"timestamp"} else {it} }

    override val raw: Boolean
        get() = log.objectConfig().isRaw


    /**
     * Requires the exact same class, so a subclass instance never equals this one, and ignores
     * name, curves and settings; hashCode uses the same three fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LogObjectQueryConfig

        if (uidWell != other.uidWell) return false
        if (uidWellbore != other.uidWellbore) return false
        if (uid != other.uid) return false

        return true
    }

    override fun hashCode(): Int {
        return Objects.hash(uidWell, uidWellbore, uid)
    }

    override fun toString(): String {
        return "LogObjectQueryConfig(uidWell=$uidWell, uidWellbore=$uidWellbore, uid=$uid)"
    }
}
