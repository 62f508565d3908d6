/*
 * Declares a contract for writing custom data of a given type in an API version.
 */
package net.elsaza.liverig.plugin.talvitro.writer

import javax.xml.stream.XMLStreamWriter
import net.elsaza.liverig.talvitro.objects.ApiVers

interface CustomDataQuerierWriter {
    fun writeCustomData(writer: XMLStreamWriter, apiVers: ApiVers, type: CustomDataType)
}
