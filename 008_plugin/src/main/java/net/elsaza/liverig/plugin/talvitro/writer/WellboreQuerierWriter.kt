/*
 * Writes one wellbore element for a querier XML document through a StAX XMLStreamWriter, in the
 * schema namespace of the given API version. All three overloads end in the seven-argument one.
 * The config-based overload takes the uids and names from the wellbore and its well, together with
 * that well's custom-data writer. The element is opened and closed inside the call, so the caller
 * only needs the writer positioned where a child element may start.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import com.google.common.base.Strings

import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamWriter

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.talvitro.objects.ApiVers

object WellboreQuerierWriter {
    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWellbore(writer: XMLStreamWriter, apiVers: ApiVers, wellbore: TALVITROExtensionConfig.Wellbore) {
        val well = wellbore.well()
        writeWellbore(
            writer,
            apiVers,
            well.uid(),
            well.name(),
            wellbore.uid(),
            wellbore.name(),
            well.customDataQuerierWriter()
        )
    }

    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWellbore(writer: XMLStreamWriter, apiVers: ApiVers, wellUid: String, wellname: String?, wellboreUid: String?, wellboreName: String?) {
        // Passes no custom-data writer, so the element gets no custom data.
        writeWellbore(writer, apiVers, wellUid, wellname, wellboreUid, wellboreName, null)
    }

    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeWellbore(writer: XMLStreamWriter, apiVers: ApiVers, wellUid: String, wellname: String?, wellboreUid: String?, wellboreName: String?, customDataWriter: CustomDataQuerierWriter?) {
        writer.writeStartElement(apiVers.schemaNamespace, "wellbore")
        // Attributes have to be written before any child element in StAX, so both uids come first.
        writer.writeAttribute("uidWell", wellUid)
        // A null wellbore uid, well name or wellbore name is written as an empty value rather than
        // being left out.
        writer.writeAttribute("uid", Strings.nullToEmpty(wellboreUid))
        CommonQuerierWriter.writeSimpleElement(writer, apiVers.schemaNamespace, "nameWell", Strings.nullToEmpty(wellname))
        CommonQuerierWriter.writeSimpleElement(writer, apiVers.schemaNamespace, "name", Strings.nullToEmpty(wellboreName))
        // Custom data goes after the names and before the closing tag.
        if (customDataWriter != null) customDataWriter.writeCustomData(writer, apiVers, CustomDataType.Wellbore)
        writer.writeEndElement()
    }
}
