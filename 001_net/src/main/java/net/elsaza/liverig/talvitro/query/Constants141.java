/*
 * Holds the 1.4.1 namespace and version string, plus the returnElements options that only this
 * version accepts.
 */
package net.elsaza.liverig.talvitro.query;

interface Constants141 extends Constants {
    String TALVITRO_NS = "http://www.talvitro.org/schemas/1series";
    String VERSION = "1.4.1.1";
    String RETURN_ELEMENTS_ID_ONLY = "returnElements=id-only";
    String RETURN_ELEMENTS_HEADER_ONLY = "returnElements=header-only";
    String RETURN_ELEMENTS_DATA_ONLY = "returnElements=data-only";
}
