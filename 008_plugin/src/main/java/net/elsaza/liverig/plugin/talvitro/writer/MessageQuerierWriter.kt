/*
 * Turns message records into TALVITRO XML through a StAX writer that the caller supplies.
 * writeMessages reads the well and wellbore identity from the MessageConfig and everything else
 * from each Message. It writes the child elements in a fixed order and leaves out optional ones
 * that are missing. If a CustomDataQuerierWriter is given, it adds extension content inside each
 * message just before that message closes.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import javax.xml.stream.XMLStreamException
import javax.xml.stream.XMLStreamWriter

import net.elsaza.liverig.plugin.util.printDateTime
import net.elsaza.liverig.plugin.talvitro.MessageType
import net.elsaza.liverig.plugin.talvitro.config.MessageConfig
import net.elsaza.liverig.plugin.talvitro.writer.CommonQuerierWriter.Companion.writeSimpleElement
import net.elsaza.liverig.talvitro.objects.ApiVers

/**
 * Writes one TALVITRO message element per item, in iteration order; an empty iterable writes
 * nothing.
 */
object MessageQuerierWriter {

    @JvmStatic
    @Throws(XMLStreamException::class)
    fun writeMessages(writer: XMLStreamWriter, apiVers: ApiVers?, config: MessageConfig, messages: Iterable<Message>, customDataWriter: CustomDataQuerierWriter?) {
        // A null apiVers falls back to TALVITRO 1.3.1, so the namespace and the custom-data version
        // are never null.
        val vers = apiVers ?: ApiVers.TALVITRO_131
        // The namespace is worked out once and used for every element, so all messages in one call
        // share one schema version.
        val TALVITRO_NS = vers.schemaNamespace

        for (message in messages) {
            writer.writeStartElement(TALVITRO_NS, "message")
            // The well and wellbore ids and names come from config, so every message written in
            // one call carries the same well and wellbore.
            writer.writeAttribute("uidWell", config.uidWell)
            writer.writeAttribute("uidWellbore", config.uidWellbore)
            writer.writeAttribute("uid", message.uid)

            writeSimpleElement(writer, TALVITRO_NS, "nameWell", config.nameWell)
            writeSimpleElement(writer, TALVITRO_NS, "nameWellbore", config.nameWellbore)

            writeSimpleElement(writer, TALVITRO_NS, "name", message.name)

            // A preformatted dTim takes priority; otherwise the epoch timestamp is formatted, so a
            // dTim element is always written.
            var dTim = message.dTim
            if (dTim == null) {
                dTim = printDateTime(message.timestamp)
            }
            writeSimpleElement(writer, TALVITRO_NS, "dTim", dTim)

            // An empty string counts as missing here, as it does for severity and warnProbability,
            // and the element is left out.
            if (!message.activityCode.isNullOrEmpty())
                writeSimpleElement(writer, TALVITRO_NS, "activityCode", message.activityCode)

            // md and mdBit each become an element with a uom attribute and the numeric value as
            // text.
            if (message.md != null) {
                writer.writeStartElement(TALVITRO_NS, "md")
                writer.writeAttribute("uom", message.md!!.uom)
                writer.writeCharacters(message.md!!.value.toString())
                writer.writeEndElement()
            }

            if (message.mdBit != null) {
                writer.writeStartElement(TALVITRO_NS, "mdBit")
                writer.writeAttribute("uom", message.mdBit!!.uom)
                writer.writeCharacters(message.mdBit!!.value.toString())
                writer.writeEndElement()
            }

            // The text of typeMessage is the MessageType's toString.
            val s = message.type.toString()
            writeSimpleElement(writer, TALVITRO_NS, "typeMessage", s)

            writeSimpleElement(writer, TALVITRO_NS, "messageText", message.text)

            // Writes one param element per parameter, in list order; an empty list writes none.
            for (parameter in message.parameters) {
                writer.writeStartElement(TALVITRO_NS, "param")
                writer.writeAttribute("index", parameter.index.toString())
                writer.writeAttribute("name", parameter.name)
                writer.writeCharacters(parameter.value)
                writer.writeEndElement()
            }

            if (!message.severity.isNullOrEmpty())
                writeSimpleElement(writer, TALVITRO_NS, "severity", message.severity)

            if (!message.warnProbability.isNullOrEmpty())
                writeSimpleElement(writer, TALVITRO_NS, "warnProbability", message.warnProbability)

            // commonData is written whenever the object exists, so if both fields are null an
            // empty commonData element is written; empty strings are still written, unlike the
            // checks above.
            if (message.commonData != null) {
                writer.writeStartElement(TALVITRO_NS, "commonData")
                val itemState = message.commonData!!.itemState
                if (itemState != null)
                    writeSimpleElement(writer, TALVITRO_NS, "itemState", itemState)
                val comments = message.commonData!!.comments
                if (comments != null)
                    writeSimpleElement(writer, TALVITRO_NS, "comments", comments)
                writer.writeEndElement()
            }

            // Custom data comes last inside the message and is tagged Message, so the custom-data
            // writer can choose content meant for messages.
            if (customDataWriter != null)
                customDataWriter.writeCustomData(writer, vers, CustomDataType.Message)

            // Closes the message element opened at the top of the loop; every nested element was
            // closed already, so starts and ends stay balanced.
            writer.writeEndElement()
        }
    }

    /**
     * Input for one message; timestamp is read only when dTim is null.
     */
    class Message(val uid: String,
                  val nameWell: String?,
                  val nameWellbore: String?,
                  val name: String,
                  val activityCode: String?,
                  val md: Measure?,
                  val mdBit: Measure?,
                  val timestamp: Long,
                  val dTim: String?,
                  val type: MessageType,
                  val text: String,
                  val parameters: List<Parameter>,
                  val severity: String?,
                  val warnProbability: String?,
                  val commonData: CommonData?)
    class Measure(val value: Double?, val uom: String?)
    class Parameter(val index: Long?, val name: String?, val value: String?)
    class CommonData(val itemState: String?, val comments: String?)
}
