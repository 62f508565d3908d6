/*
 * Writes a well element into an open StAX stream. Three overloads funnel into one writer: the
 * config-based one pulls uid, name and custom data from TALVITROExtensionConfig.Well, and the
 * two-string one passes no custom data.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import com.google.common.base.Strings

import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamWriter

import kotlin.jvm.JvmStatic

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.talvitro.objects.ApiVers

/**
 * Serializes a TALVITRO "well" element with its uid, name and optional custom data.
 */
object WellQuerierWriter {
    /**
     * Delegates with the well's own customDataQuerierWriter, so custom data depends on the config.
     */
    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWell(writer: XMLStreamWriter, apiVers: ApiVers, well: TALVITROExtensionConfig.Well) {
        writeWell(writer, apiVers, well.uid(), well.name(), well.customDataQuerierWriter())
    }

    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWell(writer: XMLStreamWriter, apiVers: ApiVers, uid: String?, name: String?) {
        writeWell(writer, apiVers, uid, name, null)
    }

    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWell(
        writer: XMLStreamWriter, apiVers: ApiVers, uid: String?, name: String?,
        customDataWriter: CustomDataQuerierWriter?
    ) {
        writer.writeStartElement(apiVers.schemaNamespace, "well")
        // nullToEmpty turns a null into "", so uid and name are written on every call, possibly as
        // empty text.
        writer.writeAttribute("uid", Strings.nullToEmpty(uid))
        CommonQuerierWriter.writeSimpleElement(
            writer,
            apiVers.schemaNamespace,
            "name",
            Strings.nullToEmpty(name)
        )
        customDataWriter?.writeCustomData(writer, apiVers, CustomDataType.Well)
        writer.writeEndElement()
    }
}
