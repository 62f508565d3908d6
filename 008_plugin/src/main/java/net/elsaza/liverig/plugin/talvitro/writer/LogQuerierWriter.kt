/*
 * Serializes one log into an already open XMLStreamWriter, with writeLog as the entry point.
 * writeLog builds a Context from the parameters and writes the common header through writeObject.
 * It then writes the index type and range (taken from timestamps or from the first and last data
 * rows), the index curve, the curve metadata, the data rows and the custom data, in that order.
 * The Context's shouldWrite checks decide which optional sections appear. writeLog opens no log
 * element itself, yet ends with writeEndElement, so it relies on writeObject having opened it.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import javax.xml.stream.XMLStreamWriter

import net.elsaza.liverig.plugin.util.printDateTime
import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.plugin.talvitro.TALVITROOjbectType
import net.elsaza.liverig.plugin.talvitro.config.LogConfig
import net.elsaza.liverig.plugin.talvitro.objects.LogCurveInfo
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.BasicObject
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.Context
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.Timestamps
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.writeObject
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.writeSimpleElement
import net.elsaza.liverig.talvitro.objects.ApiVers

/**
 * Writes one TALVITRO log object: the common header, the index type and range, curve metadata,
 * optional data rows and optional custom data.
 */
object LogQuerierWriter {

    /**
     * Inputs for writeLog. Curves and each data row are keyed by mnemonic. When timestamps is
     * non-null, it takes precedence over the data rows for the index range.
     */
    data class LogParameters(
        val logQuery: LogConfig,
        val outputLogData: Boolean,
        val timestamps: Timestamps?,
        val curves: Map<String, LogCurveInfo>,
        val data: List<Map<String, String>>,
        val requestedTags: Set<String>,
        val apiVers: ApiVers,
        val returnElements: String?,
        val customDataWriter: CustomDataQuerierWriter?
    )

    /**
     * Writes the enum's toString as the indexType element, passing the context on so
     * writeSimpleElement can apply the same element filtering as other calls.
     */
    @JvmStatic
    fun writeIndexType(
        writer: XMLStreamWriter,
        indexType: TALVITROExtensionConfig.IndexType,
        context: Context
    ) {
        CommonQuerierWriter.writeSimpleElement(writer, "indexType", indexType.toString(), context)
    }

    /**
     * Start and end are already formatted strings. The unit defaults to empty and is only written
     * for non date-time ranges.
     */
    data class LogIndexRangeParameters(
        val indexType: TALVITROExtensionConfig.IndexType,
        val startIndex: String,
        val endIndex: String,
        val unit: String = "",
        val context: Context
    )

    @JvmStatic
    fun writeIndexRange(
        writer: XMLStreamWriter,
        parameters: LogIndexRangeParameters
    ) {
        /**
         * Date-time ranges use the DateTimeIndex element names and drop the unit; every other
         * index type goes through the overload that also takes the unit.
         */
        if (parameters.indexType == TALVITROExtensionConfig.IndexType.DATE_TIME) {
            writeSimpleElement(
                writer, "startDateTimeIndex",
                parameters.startIndex,
                parameters.context
            )
            writeSimpleElement(
                writer, "endDateTimeIndex",
                parameters.endIndex,
                parameters.context
            )
        } else {
            writeSimpleElement(
                writer,
                "startIndex",
                parameters.unit,
                parameters.startIndex,
                parameters.context
            )
            writeSimpleElement(
                writer,
                "endIndex",
                parameters.unit,
                parameters.endIndex,
                parameters.context
            )
        }
    }

    @JvmStatic
    fun writeLog(
        writer: XMLStreamWriter,
        parameters: LogParameters
    ) {
        val returnElements = parameters.returnElements
        val apiVers = parameters.apiVers
        val requestedTags = parameters.requestedTags
        val logQuery = parameters.logQuery
        val uidWell: String = logQuery.uidWell
        val nameWell: String? = logQuery.nameWell
        val uidWellbore: String? = logQuery.uidWellbore
        val nameWellbore: String? = logQuery.nameWellbore
        val uid: String = logQuery.uid
        val name: String? = logQuery.name
        val timestamps = parameters.timestamps

        val data = parameters.data
        val curves = parameters.curves
        val outputLogData = parameters.outputLogData

        // indexMnemonic chooses the first column and the index curve, while timestampMnemonic and
        // depthMnemonic are only used by writeIndex to read range values from the rows.
        val indexType = logQuery.indexType
        val timestampMnemonic = logQuery.timestampMnemonic
        val depthMnemonic = logQuery.depthMnemonic
        val depthUnit = logQuery.depthUnit
        val indexMnemonic = logQuery.indexMnemonic
        val indexUnit = logQuery.indexUnit
        val indexDataType = logQuery.indexDataType

        // One Context is shared by every section below, so returnElements and requestedTags filter
        // all of them in the same way.
        val context = Context(
            apiVersion = apiVers,
            returnElements = returnElements,
            requestedTags = requestedTags
        )

        val basicObject = BasicObject(
            TALVITROOjbectType.log,
            uidWell,
            nameWell,
            uidWellbore,
            nameWellbore,
            uid,
            name
        )
        writeObject(writer, basicObject, false, context)

        writeIndex(
            writer,
            indexType,
            timestamps,
            timestampMnemonic,
            depthUnit,
            depthMnemonic,
            data,
            context
        )

        // Column indexes are 1-based. indexCurve uses 1 without incrementing, so the index's
        // logCurveInfo also gets 1 and the other curves follow from 2.
        var currentIndex = 1

        // index curve
        if (context.shouldWrite("indexCurve")) {
            writer.writeStartElement(apiVers.schemaNamespace, "indexCurve")
            writer.writeAttribute("columnIndex", currentIndex.toString())
            writer.writeCharacters(indexMnemonic)
            writer.writeEndElement()
        }

        // The index mnemonic is dropped so it is not written twice, and sorting fixes one column
        // order for both logCurveInfo and the data rows. For example, keys {ROP, DEPTH, GR} with
        // index DEPTH give [GR, ROP], so DEPTH=1, GR=2, ROP=3.
        val mnemonics = curves
            .keys
            .filter { it != indexMnemonic }
            .sorted()

        if (context.shouldWrite("logCurveInfo")) {
            // log curve info
            // index metadata is dynamically added
            val indexCurveInfo = LogCurveInfo(
                mnemonic = indexMnemonic,
                unit = indexUnit,
                typeLogData = indexDataType
            )
            writeLogCurveInfo(writer, apiVers, currentIndex++, indexCurveInfo)

            for (mnemonic in mnemonics) {
                // getValue cannot miss here, because every mnemonic was taken from curves' keys.
                writeLogCurveInfo(writer, apiVers, currentIndex++, curves.getValue(mnemonic))
            }
        }

        // Both the outputLogData flag and the context filter must allow data rows before any are
        // written.
        if (outputLogData && context.shouldWrite("logData")) {
            // log data
            writer.writeStartElement(apiVers.schemaNamespace, "logData")
            for (line in data) {
                val sb = StringBuilder()
                // A missing value becomes an empty field, so every row keeps the same column
                // count. For example, row {DEPTH=100, GR=50} with mnemonics [GR, ROP] yields
                // "100,50,".
                val index = line[indexMnemonic]
                sb.append("${index ?: ""}")
                for (mnemonic in mnemonics) {
                    sb.append(",${line[mnemonic] ?: ""}")
                }
                writeSimpleElement(writer, apiVers.schemaNamespace, "data", sb.toString())
            }
            writer.writeEndElement()
        }

        // custom data
        parameters.customDataWriter?.writeCustomData(
            writer,
            apiVers,
            CustomDataType.Log
        )

        // Closes the log element; it must come after custom data so that custom data stays inside
        // the log.
        writer.writeEndElement()
    }

    /**
     * Writes indexType unconditionally, then a start/end range only when timestamps or at least
     * one data row supply one.
     */
    private fun writeIndex(
        writer: XMLStreamWriter,
        indexType: TALVITROExtensionConfig.IndexType,
        timestamps: Timestamps?,
        timestampMnemonic: String?,
        depthUnit: String,
        depthMnemonic: String?,
        data: List<Map<String, String>>,
        context: Context
    ) {
        writeIndexType(writer, indexType, context)

        // Four cases: date-time or other index type, each taken either from timestamps or from the
        // first and last rows.
        val params: LogIndexRangeParameters? = if (indexType == TALVITROExtensionConfig.IndexType.DATE_TIME) {
            if (timestamps != null) {
                // Epoch values are converted to Long and formatted by printDateTime; a null bound
                // becomes an empty string, not an omitted element.
                val startIndex = timestamps.startTimestamp?.toLong()?.let { printDateTime(it) } ?: ""
                val endIndex = timestamps.endTimestamp?.toLong()?.let { printDateTime(it) } ?: ""
                LogIndexRangeParameters(indexType, startIndex, endIndex, depthUnit, context)
            } else {
                if (data.isNotEmpty()) {
                    // Reads the first and last rows as-is, so the range is only correct when data
                    // is already ordered by the timestamp column.
                    val startIndex = data[0][timestampMnemonic] ?: ""
                    val endIndex = data[data.size - 1][timestampMnemonic] ?: ""
                    LogIndexRangeParameters(indexType, startIndex, endIndex, depthUnit, context)
                } else {
                    // With no timestamps and no rows, no range elements are written at all.
                    null
                }
            }
        } else {
            if (timestamps != null) {
                // Outside date-time, timestamp values are written unformatted through toString,
                // alongside depthUnit as the unit.
                val startIndex = timestamps.startTimestamp?.toString() ?: ""
                val endIndex = timestamps.endTimestamp?.toString() ?: ""
                LogIndexRangeParameters(indexType, startIndex, endIndex, depthUnit, context)
            } else {
                if (data.isNotEmpty()) {
                    val startIndex = data[0][depthMnemonic] ?: ""
                    val endIndex = data[data.size - 1][depthMnemonic] ?: ""
                    LogIndexRangeParameters(indexType, startIndex, endIndex, depthUnit, context)
                } else {
                    null
                }
            }
        }

        // A null params means no range source was found, so only indexType was written.
        params?.let { writeIndexRange(writer, it) }
    }

    /**
     * Writes child elements in a fixed order: mnemonic, unit, columnIndex, an optional
     * curveDescription, then typeLogData. There is no context check here; the caller filters the
     * whole logCurveInfo block.
     */
    @JvmStatic
    private fun writeLogCurveInfo(
        writer: XMLStreamWriter,
        apiVers: ApiVers,
        index: Int,
        logCurveInfo: LogCurveInfo
    ) {
        writer.writeStartElement(apiVers.schemaNamespace, "logCurveInfo")
        writeSimpleElement(writer, apiVers.schemaNamespace, "mnemonic", logCurveInfo.mnemonic)
        writeSimpleElement(writer, apiVers.schemaNamespace, "unit", logCurveInfo.unit)
        writeSimpleElement(writer, apiVers.schemaNamespace, "columnIndex", index.toString())
        // curveDescription is omitted entirely when null.
        logCurveInfo.curveDescription?.let {
            writeSimpleElement(writer, apiVers.schemaNamespace, "curveDescription", it)
        }
        writeSimpleElement(writer, apiVers.schemaNamespace, "typeLogData", logCurveInfo.typeLogData)
        writer.writeEndElement()
    }
}
