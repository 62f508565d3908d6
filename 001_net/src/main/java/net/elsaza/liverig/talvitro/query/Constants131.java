/*
 * Holds the 1.3.1 namespace and version string, plus the shared options.
 */
package net.elsaza.liverig.talvitro.query;

interface Constants131 extends Constants {
    String TALVITRO_NS = "http://www.talvitro.org/schemas/131";
    String VERSION = "1.3.1.1";
}
