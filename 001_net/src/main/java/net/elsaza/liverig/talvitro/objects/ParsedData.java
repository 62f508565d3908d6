/*
 * Subclass of RawData with no fields of its own. The typed parsed results extend it.
 */
package net.elsaza.liverig.talvitro.objects;

public class ParsedData extends RawData {
}
