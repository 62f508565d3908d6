/*
 * Writes one trajectory element into an already open StAX stream. It reads header values from the
 * nested "liverig__object" map inside complementaryFields and falls back to TrajectoryConfig for
 * the names. Each station is written through writeTrajectoryStation, followed by commonData and
 * any custom data. The caller supplies the writer and must keep it open while this runs; the
 * element is closed before returning, so calls can be repeated for several trajectories.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import com.google.common.base.Strings

import java.util.stream.Stream

import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamWriter

import kotlin.jvm.JvmStatic

import net.elsaza.liverig.plugin.util.MapUtils
import net.elsaza.liverig.plugin.talvitro.config.TrajectoryConfig
import net.elsaza.liverig.plugin.talvitro.objects.Location
import net.elsaza.liverig.plugin.talvitro.objects.Reference
import net.elsaza.liverig.plugin.talvitro.objects.TrajectoryStation
import net.elsaza.liverig.talvitro.objects.ApiVers

/**
 * Serializes a trajectory and its stations as a TALVITRO "trajectory" element; element order follows
 * the calls below, so reordering them changes the emitted document order.
 */
object TrajectoryQuerierWriter {
    /**
     * Emits the header children first, then one trajectoryStation per map entry, then commonData
     * and custom data, and finally closes the element. The uid attributes always come from config,
     * while the name elements prefer the map values.
     */
    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeTrajectory(
        writer: XMLStreamWriter,
        apiVers: ApiVers,
        config: TrajectoryConfig,
        complementaryFields: Map<String, Any>,
        trajectoryStations: Map<String, TrajectoryStation>,
        customDataWriter: CustomDataQuerierWriter?
    ) {
        // Every header field below is looked up in this nested map rather than in
        // complementaryFields itself.
        val liverigObject = MapUtils.getMapOrValue(complementaryFields, "liverig__object")
        val nameWell = MapUtils.getString(liverigObject, "nameWell")
        val nameWellbore = MapUtils.getString(liverigObject, "nameWellbore")
        val name = MapUtils.getString(liverigObject, "name")
        // Walks two levels, parentTrajectory then trajectoryReference, to reach uidRef and value.
        val trajectoryReference = MapUtils.getMapOrValue(liverigObject, "parentTrajectory")
            .let { MapUtils.getMapOrValue(it, "trajectoryReference") }
        val uidRef = MapUtils.getString(trajectoryReference, "uidRef")
        val value = MapUtils.getString(trajectoryReference, "value")
        val dTimTrajStart = MapUtils.getString(liverigObject, "dTimTrajStart")
        val dTimTrajEnd = MapUtils.getString(liverigObject, "dTimTrajEnd")
        val serviceCompany = MapUtils.getString(liverigObject, "serviceCompany")
        // These flags are nullable, and each is written as "true" or "false" only when present.
        val definitive = MapUtils.getBoolean(liverigObject, "definitive")
        val memory = MapUtils.getBoolean(liverigObject, "memory")
        val finalTraj = MapUtils.getBoolean(liverigObject, "finalTraj")
        val aziRef = MapUtils.getString(liverigObject, "aziRef")
        val commonData = MapUtils.getMapOrValue(liverigObject, "commonData")

        writer.writeStartElement(apiVers.schemaNamespace, "trajectory")

        // StAX allows attributes only directly after writeStartElement, so these must come before
        // any child element is written.
        writer.writeAttribute("uidWell", config.uidWell)
        writer.writeAttribute("uidWellbore", config.uidWellbore)
        writer.writeAttribute("uid", config.uid)

        // The map value wins over config; for example, with no "nameWell" key the element carries
        // config.nameWell instead.
        if (nameWell != null) {
            CommonQuerierWriter.writeSimpleElement(writer, apiVers.schemaNamespace, "nameWell", nameWell)
        } else {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "nameWell", config.nameWell
            )
        }

        if (nameWellbore != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "nameWellbore", nameWellbore
            )
        } else {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "nameWellbore", config.nameWellbore
            )
        }

        if (name != null) {
            CommonQuerierWriter.writeSimpleElement(writer, apiVers.schemaNamespace, "name", name)
        } else {
            CommonQuerierWriter.writeSimpleElement(writer, apiVers.schemaNamespace, "name", config.name)
        }

        // Both parts are required; if only uidRef or only value is present, the whole
        // parentTrajectory element is skipped.
        if (uidRef != null && value != null) {
            writer.writeStartElement(apiVers.schemaNamespace, "parentTrajectory")
            CommonQuerierWriter.writeReference(
                writer, apiVers, "trajectoryReference", Reference(uidRef, value)
            )
            writer.writeEndElement()
        }

        if (dTimTrajStart != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "dTimTrajStart", dTimTrajStart
            )
        }

        if (dTimTrajEnd != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "dTimTrajEnd", dTimTrajEnd
            )
        }

        // Each measure is written only when its key exists in liverigObject, and in the listed
        // order, mdMn before mdMx.
        Stream.of("mdMn", "mdMx").forEach {
            if (liverigObject.containsKey(it)) {
                CommonQuerierWriter.writeMeasure(
                    writer, apiVers, it, MapUtils.getMapOrValue(liverigObject, it) as Map<String, Any>
                )
            }
        }

        if (serviceCompany != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "serviceCompany", serviceCompany
            )
        }

        // Same key-presence rule as mdMn/mdMx, applied after serviceCompany so the emitted order
        // matches the call order.
        Stream.of("magDeclUsed", "gridCorUsed", "aziVertSect", "dispNsVertSectOrig", "dispEwVertSectOrig")
            .forEach { if (liverigObject.containsKey(it)) {
                CommonQuerierWriter.writeMeasure(
                    writer, apiVers, it, MapUtils.getMapOrValue(liverigObject, it) as Map<String, Any>
                )
            }
        }

        if (definitive != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "definitive", definitive.toString()
            )
        }

        if (memory != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "memory", memory.toString()
            )
        }

        if (finalTraj != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "finalTraj", finalTraj.toString()
            )
        }

        if (aziRef != null) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "aziRef", aziRef
            )
        }

        // Stations come out in the map's own iteration order; the keys themselves are not written,
        // only each TrajectoryStation.
        for (element: Map.Entry<String, TrajectoryStation> in trajectoryStations.entries) {
            writeTrajectoryStation(writer, apiVers, element.value)
        }

        // An empty map suppresses commonData entirely. A non-empty map with neither itemState nor
        // comments still produces an empty commonData element.
        if (!commonData.isEmpty()) {
            writer.writeStartElement(apiVers.schemaNamespace, "commonData")

            val itemState = MapUtils.getString(commonData, "itemState")
            val comments = MapUtils.getString(commonData, "comments")

            if (itemState != null) {
                CommonQuerierWriter.writeSimpleElement(
                    writer, apiVers.schemaNamespace, "itemState", itemState
                )
            }

            if (comments != null) {
                CommonQuerierWriter.writeSimpleElement(
                    writer, apiVers.schemaNamespace, "comments", comments
                )
            }

            writer.writeEndElement()
        }

        // A null customDataWriter writes nothing; otherwise custom data is the last child before
        // the trajectory closes.
        customDataWriter?.writeCustomData(writer, apiVers, CustomDataType.Trajectory)

        // Closes the trajectory element opened at the top, leaving the stream positioned for the
        // caller's next sibling.
        writer.writeEndElement()
    }

    /**
     * Writes one trajectoryStation element. It takes dTimStn and typeTrajStation unconditionally,
     * then groups of measures looked up by name in the station's measures, rawData, corUsed, valid
     * and matrixCov maps, and finally the station's locations.
     */
    @JvmStatic
    @Throws(XMLStreamException::class)
    private fun writeTrajectoryStation(
        writer: XMLStreamWriter, apiVers: ApiVers, trajectoryStation: TrajectoryStation
    ) {
        writer.writeStartElement(apiVers.schemaNamespace, "trajectoryStation")
        // The station's uid goes on as an attribute before any child, as StAX requires.
        writer.writeAttribute("uid", trajectoryStation.uid)
        CommonQuerierWriter.writeSimpleElement(
            writer, apiVers.schemaNamespace, "dTimStn", trajectoryStation.dTimStn
        )
        CommonQuerierWriter.writeSimpleElement(
            writer, apiVers.schemaNamespace, "typeTrajStation", trajectoryStation.typeTrajStation
        )

        // A Java Stream can be consumed only once, so each name group gets its own Stream and each
        // is passed to writeMeasure a single time.
        val stationMeasures = Stream.of(
            "md",
            "tvd",
            "incl",
            "azi",
            "mtf",
            "gtf",
            "dispNs",
            "dispEw",
            "vertSect",
            "dls",
            "rateTurn",
            "rateBuild",
            "mdDelta",
            "tvdDelta"
        )
        CommonQuerierWriter.writeMeasure(writer, apiVers, stationMeasures, trajectoryStation.measures)

        // Skipped when null or empty, so a station with modelToolError "" gets no element.
        if (!Strings.isNullOrEmpty(trajectoryStation.modelToolError)) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "modelToolError", trajectoryStation.modelToolError
            )
        }

        // The uncertainty names share the measures map with the group above, but are written after
        // modelToolError.
        val uncertMeasures = Stream.of("gravTotalUncert", "dipAngleUncert", "magTotalUncert")
        CommonQuerierWriter.writeMeasure(writer, apiVers, uncertMeasures, trajectoryStation.measures)
        // The four correction flags are written for every station, with no presence check, as the
        // text of toString().
        CommonQuerierWriter.writeSimpleElement(
            writer,
            apiVers.schemaNamespace,
            "gravAccelCorUsed",
            trajectoryStation.gravAccelCorUsed.toString()
        )
        CommonQuerierWriter.writeSimpleElement(
            writer,
            apiVers.schemaNamespace,
            "magXAxialCorUsed",
            trajectoryStation.magXAxialCorUsed.toString()
        )
        CommonQuerierWriter.writeSimpleElement(
            writer, apiVers.schemaNamespace, "sagCorUsed", trajectoryStation.sagCorUsed.toString()
        )
        CommonQuerierWriter.writeSimpleElement(
            writer,
            apiVers.schemaNamespace,
            "magDrlstrCorUsed",
            trajectoryStation.magDrlstrCorUsed.toString()
        )

        // Same null-or-empty rule as modelToolError.
        if (!Strings.isNullOrEmpty(trajectoryStation.statusTrajStation)) {
            CommonQuerierWriter.writeSimpleElement(
                writer, apiVers.schemaNamespace, "statusTrajStation", trajectoryStation.statusTrajStation
            )
        }

        // The rawData, corUsed, valid and matrixCov wrappers are opened and closed
        // unconditionally, so each appears even when writeMeasure adds no children.
        writer.writeStartElement(apiVers.schemaNamespace, "rawData")
        val rawMeasures = Stream.of(
            "gravAxialRaw", "gravTran1Raw", "gravTran2Raw", "magAxialRaw", "magTran1Raw", "magTran2Raw"
        )
        CommonQuerierWriter.writeMeasure(writer, apiVers, rawMeasures, trajectoryStation.rawData)
        writer.writeEndElement()

        writer.writeStartElement(apiVers.schemaNamespace, "corUsed")
        val corMeasures = Stream.of(
            "gravAxialAccelCor",
            "gravTran1AccelCor",
            "gravTran2AccelCor",
            "magAxialDrlstrCor",
            "magTran1DrlstrCor",
            "magTran2DrlstrCor",
            "sagIncCor",
            "sagAziCor",
            "stnMagDeclUsed",
            "stnGridCorUsed",
            "dirSensorOffset"
        )
        CommonQuerierWriter.writeMeasure(writer, apiVers, corMeasures, trajectoryStation.corUsed)
        writer.writeEndElement()

        writer.writeStartElement(apiVers.schemaNamespace, "valid")
        val validMeasures = Stream.of("magTotalFieldCalc", "magDipAngleCalc", "gravTotalFieldCalc")
        CommonQuerierWriter.writeMeasure(writer, apiVers, validMeasures, trajectoryStation.valid)
        writer.writeEndElement()

        writer.writeStartElement(apiVers.schemaNamespace, "matrixCov")
        val covMeasures = Stream.of(
            "varianceNN",
            "varianceNE",
            "varianceNVert",
            "varianceEE",
            "varianceEVert",
            "varianceVertVert",
            "biasN",
            "biasE",
            "biasVert"
        )
        CommonQuerierWriter.writeMeasure(writer, apiVers, covMeasures, trajectoryStation.matrixCov)
        writer.writeEndElement()

        // Locations are written last, one per entry, in the list's order.
        for (location: Location in trajectoryStation.locations) {
            CommonQuerierWriter.writeLocation(writer, apiVers, location)
        }

        // Closes trajectoryStation; every start element in this method has a matching end before
        // this line.
        writer.writeEndElement()
    }
}
