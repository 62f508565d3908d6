/*
 * Converts between XML Schema dateTime text and epoch milliseconds using DatatypeConverter;
 * printing always renders in GMT.
 */
package net.elsaza.liverig.plugin.util

import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import javax.xml.bind.DatatypeConverter

fun String.parseDateTime(): Long = DatatypeConverter.parseDateTime(this).timeInMillis
fun printDateTime(millis: Long): String {
    val calendar = GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ROOT).apply {
        timeInMillis = millis
    }
    return DatatypeConverter.printDateTime(calendar)
}
