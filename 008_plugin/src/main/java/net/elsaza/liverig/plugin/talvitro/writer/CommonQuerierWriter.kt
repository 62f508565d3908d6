/*
 * Serializes query-result objects to XML through a caller-owned XMLStreamWriter, putting every
 * element in the schema namespace of the chosen API version. writeObject opens an object's element
 * with its identity attributes and optional name children. When writeEndElement is false it leaves
 * that element open, so the caller can append more children and must close it later. Context
 * decides which simple elements are written, from the returnElements option or the requested tag
 * set. The measure, reference and location writers ignore Context and write whenever their input
 * is present.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import java.util.stream.Stream
import javax.xml.stream.XMLStreamWriter
import net.elsaza.liverig.plugin.util.MapUtils
import net.elsaza.liverig.plugin.talvitro.TALVITROOjbectType
import net.elsaza.liverig.plugin.talvitro.objects.Location
import net.elsaza.liverig.plugin.talvitro.objects.Measure
import net.elsaza.liverig.plugin.talvitro.objects.Reference
import net.elsaza.liverig.talvitro.objects.ApiVers

class CommonQuerierWriter {
    companion object {
        @JvmStatic
        fun writeObject(
            writer: XMLStreamWriter,
            basicObject: BasicObject,
            writeEndElement: Boolean = true,
            context: Context
        ) {
            // Null and empty strings count as absent: each uid attribute and name element is
            // skipped when blank, so a missing uid yields no empty attribute.
            writer.writeStartElement(context.apiVersion.schemaNamespace, basicObject.talvitroOjbectType.name)
            // The attributes are written first because StAX only accepts attributes directly after
            // a start element, before any child or text.
            if (!basicObject.wellUid.isNullOrEmpty()) writer.writeAttribute("uidWell", basicObject.wellUid)
            if (!basicObject.wellboreUid.isNullOrEmpty()) writer.writeAttribute("uidWellbore", basicObject.wellboreUid)
            if (!basicObject.uid.isNullOrEmpty()) writer.writeAttribute("uid", basicObject.uid)
            // Name elements pass through Context, so an object can end up with attributes only.
            // For example, with TALVITRO_141 and "id-only", shouldWrite returns false for every
            // name.
            if (!basicObject.wellName.isNullOrEmpty()) writeSimpleElement(writer, "nameWell", basicObject.wellName, context)
            if (!basicObject.wellboreName.isNullOrEmpty()) writeSimpleElement(
                writer,
                "nameWellbore",
                basicObject.wellboreName,
                context
            )
            if (!basicObject.name.isNullOrEmpty()) writeSimpleElement(writer, "name", basicObject.name, context)
            // With false, the element stays open and the caller must call writeEndElement to
            // balance it.
            if (writeEndElement) writer.writeEndElement()
        }

        fun writeMeasure(writer: XMLStreamWriter, apiVers: ApiVers, names: Stream<String>, measures: Map<String, Measure>) {
            // Output order follows the names stream, not the map. Names without a map entry are
            // skipped silently.
            names.forEach { name ->
                val measure = measures[name]
                if (measure != null) {
                    writeMeasure(writer, apiVers, name, measure)
                }
            }
        }

        fun writeMeasure(writer: XMLStreamWriter, apiVers: ApiVers, name: String, map: Map<String, Any?>) {
            // An empty map writes nothing. A non-empty map always writes the element, which can be
            // empty if neither uom nor value is found.
            if (map.isNotEmpty()) {
                writer.writeStartElement(apiVers.schemaNamespace, name)
                val uom = MapUtils.getString(map, "uom")
                val value = MapUtils.getAsString(map, "value")
                // The uom attribute has to come before writeCharacters, so both lookups happen up
                // front.
                if (uom != null) {
                    writer.writeAttribute("uom", uom)
                }
                if (value != null) {
                    writer.writeCharacters(value)
                }
                writer.writeEndElement()
            }
        }

        /**
         * A null measure writes nothing. Otherwise the value is written as its toString form.
         */
        fun writeMeasure(writer: XMLStreamWriter, apiVers: ApiVers, name: String, measure: Measure?) {
            if (measure != null) {
                writer.writeStartElement(apiVers.schemaNamespace, name)
                writer.writeAttribute("uom", measure.uom)
                writer.writeCharacters(measure.value.toString())
                writer.writeEndElement()
            }
        }

        /**
         * A null reference is skipped, so optional references need no check by the caller.
         */
        fun writeReference(writer: XMLStreamWriter, apiVers: ApiVers, name: String, reference: Reference?) {
            if (reference != null) {
                writer.writeStartElement(apiVers.schemaNamespace, name)
                writer.writeAttribute("uidRef", reference.uidRef)
                writer.writeCharacters(reference.value)
                writer.writeEndElement()
            }
        }

        fun writeLocation(writer: XMLStreamWriter, apiVers: ApiVers, location: Location) {
            writer.writeStartElement(apiVers.schemaNamespace, "location")
            // The uid attribute is added only when non-null and before any child. The children
            // then follow in a fixed order, and each is omitted when null.
            location.uid?.let { writer.writeAttribute("uid", it) }
            writeReference(writer, apiVers, "wellCRS", location.wellCRS)
            writeMeasure(writer, apiVers, "latitude", location.latitude)
            writeMeasure(writer, apiVers, "longitude", location.longitude)
            writeMeasure(writer, apiVers, "easting", location.easting)
            writeMeasure(writer, apiVers, "northing", location.northing)
            writer.writeEndElement()
        }

        /**
         * Unlike the Context overloads, this one always writes and takes an explicit namespace.
         */
        fun writeSimpleElement(writer: XMLStreamWriter, namespaceURI: String, localName: String, text: String) {
            writer.writeStartElement(namespaceURI, localName)
            writer.writeCharacters(text)
            writer.writeEndElement()
        }

        fun writeSimpleElement(writer: XMLStreamWriter, name: String, value: String, context: Context) {
            if (context.shouldWrite(name)) {
                writer.writeStartElement(context.apiVersion.schemaNamespace, name)
                writer.writeCharacters(value)
                writer.writeEndElement()
            }
        }

        /**
         * This is the same filtering as the plain overload, plus a uom attribute written before
         * the text.
         */
        fun writeSimpleElement(writer: XMLStreamWriter, name: String, uom: String, value: String, context: Context) {
            if (context.shouldWrite(name)) {
                writer.writeStartElement(context.apiVersion.schemaNamespace, name)
                writer.writeAttribute("uom", uom)
                writer.writeCharacters(value)
                writer.writeEndElement()
            }
        }

        data class Timestamps(val startTimestamp: Double?, val endTimestamp: Double?)

        /**
         * returnElements is matched as an exact string, so null or any unknown value falls through
         * to requestedTags. For example, "header-only" under TALVITRO_141 writes "name" but not
         * "logData". Under another version, "name" is written only if requestedTags contains it.
         */
        data class Context(val apiVersion: ApiVers, val returnElements: String?, val requestedTags: Set<String>) {
            private fun all(): Boolean {
                return "all" == returnElements
            }

            private fun idOnly(): Boolean {
                return apiVersion === ApiVers.TALVITRO_141 && "id-only" == returnElements
            }

            private fun headerOnly(): Boolean {
                return apiVersion === ApiVers.TALVITRO_141 && "header-only" == returnElements
            }

            private fun dataOnly(): Boolean {
                return apiVersion === ApiVers.TALVITRO_141 && "data-only" == returnElements
            }

            // The returnElements option takes precedence; otherwise only the requested tags are written
            fun shouldWrite(name: String): Boolean {
                // Order matters: "all" wins for any API version, and the id-only, header-only and
                // data-only modes apply only to TALVITRO_141, so other versions fall through to
                // requestedTags.
                return when {
                    all() -> true
                    idOnly() -> false
                    headerOnly() -> name != "logData"
                    dataOnly() -> name == "logData"
                    else -> requestedTags.contains(name)
                }
            }
        }

        /**
         * Every identity field is nullable, and writeObject treats null and empty values alike as
         * absent.
         */
        data class BasicObject(val talvitroOjbectType: TALVITROOjbectType, val wellUid: String?, val wellName: String?, val wellboreUid: String?, val wellboreName: String?, val uid: String?, val name: String?)
    }
}
