/*
 * Wraps nullable settings for one configured object and turns each into a usable value through
 * accessor methods that fill in defaults when a field is null or empty. The index accessors depend
 * on indexType(): the default date-time index uses the timestamp settings, and any other index
 * uses the depth settings. isValid() builds on the same accessors, so it sees defaulted values
 * rather than raw fields.
 */
package net.elsaza.liverig.plugin.talvitro

import com.google.common.collect.Maps

import java.util.Locale

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig.IndexType
import net.elsaza.pipes.util.Escapes

data class ObjectConfig(
    val type: String?,
    val dataType: String?,
    val name: String?,
    val eventType: String?,
    val filter: String?,
    val timestampMnemonic: String? = null,
    val depthMnemonic: String? = null,
    val depthUnit: String? = null,
    val indexType: String? = null,
    val indexUnit: String? = null,
    val curveMap: Map<String, String>? = null,
    val includeExtra: Boolean? = null,
    val allChannels: Boolean? = null,
    val uidType: String? = null
) {
    /**
     * Every optional field after filter stays null, so each accessor returns its default.
     */
    constructor(type: String?, dataType: String?, name: String?, eventType: String?, filter: String?)
        : this(type, dataType, name, eventType, filter, null)

    companion object {
        @JvmStatic
        val DEFAULT_INDEX_TYPE = IndexType.DATE_TIME
    }

    fun isValid(): Boolean {
        // RAW needs only a non-empty eventType and name. Other data types also need type LOG and
        // one of these: allChannels true, a non-empty curveMap, or allChannels left unset.
        return when (dataType()) {
            DataType.RAW -> !eventType().isEmpty()
                && !name().isEmpty()
            else -> !eventType().isEmpty()
                && !name().isEmpty()
                && (allChannels() || !curveMap().isEmpty() || allChannels == null)
                && type() == ObjectType.LOG
        }
    }

    fun type(): ObjectType
        = if (type.isNullOrEmpty()) ObjectType.LOG else ObjectType.fromString(type)
    fun dataType(): DataType
        = if (dataType.isNullOrEmpty()) DataType.RAW else DataType.fromString(dataType)
    val isRaw: Boolean
        get() = DataType.RAW == dataType()

    fun name(): String = name ?: ""

    /**
     * The safe identifier is lowercased in the root locale and '_' becomes '-'; for example,
     * "Main_Log" would become "main-log".
     */
    fun uid(): String = Escapes.safeIdentifier(name).toLowerCase(Locale.ROOT).replace('_','-')
    fun eventType(): String = eventType ?: ""
    fun filter(): String = filter ?: ""

    fun indexType(): IndexType = if (indexType.isNullOrEmpty()) DEFAULT_INDEX_TYPE else IndexType.fromString(indexType)
    fun includeExtra(): Boolean = includeExtra ?: false
    fun allChannels(): Boolean = allChannels ?: false
    /**
     * Returns a Guava view in which an empty or null value falls back to its key, so {"GR" -> ""}
     * reads as "GR" -> "GR".
     */
    fun curveMap(): Map<String, String> {
        return if (curveMap == null)
            emptyMap()
        else
            Maps.transformEntries(curveMap) { k, v -> if (v.isNullOrEmpty()) k else v }
    }

    fun timestampMnemonic(): String = if (timestampMnemonic.isNullOrEmpty()) "TIME" else timestampMnemonic!!
    fun depthMnemonic(): String = if (depthMnemonic.isNullOrEmpty()) "DEPTH" else depthMnemonic!!
    fun depthUnit(): String = if (depthUnit.isNullOrEmpty()) "m" else depthUnit!!

    /**
     * With the DATE_TIME index these resolve to "TIME", "ms" and "date time"; otherwise they
     * resolve to "DEPTH" (or the set value), depthUnit() and "double".
     */
    fun indexMnemonic(): String = if (indexType() == DEFAULT_INDEX_TYPE) timestampMnemonic() else depthMnemonic()
    fun indexUnit(): String = if (indexType() == DEFAULT_INDEX_TYPE) "ms" else depthUnit()
    fun indexDataType(): String = if (indexType() == DEFAULT_INDEX_TYPE) "date time" else "double"

    fun uidType(): UidType = if(uidType.isNullOrEmpty()) UidType.EVENT else UidType.fromString(uidType)
}
