/*
 * Lists the TALVITRO API versions as constants, each with its API version, namespace, schema version
 * and schema namespace. Lookups work either by constant name or by version string.
 */
package net.elsaza.liverig.talvitro.objects;

import java.util.Locale;

public enum ApiVers {

    TALVITRO_131("1.3.1", "http://www.talvitro.org/api/131", "1.3.1.1", "http://www.talvitro.org/schemas/131"),
    TALVITRO_141("1.4.1", "http://www.talvitro.org/api/141", "1.4.1.1", "http://www.talvitro.org/schemas/1series"),
    TALVITRO_20("2.0", "http://www.energistics.org/energyml/data/witsmlv2", "2.0", "http://www.energistics.org/energyml/data/witsmlv2");

    private final String version;
    private final String namespace;
    private final String schemaVersion;
    private final String schemaNamespace;

    ApiVers(String version, String namespace, String schemaVersion, String schemaNamespace) {
        this.version = version;
        this.namespace = namespace;
        this.schemaVersion = schemaVersion;
        this.schemaNamespace = schemaNamespace;
    }

    /**
     * Returns the version string rather than the constant name, so TALVITRO_141 prints as "1.4.1".
     */
    @Override
    public String toString() {
        return version;
    }

    public String getVersion() {
        return version;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getSchemaVersion() {
        return schemaVersion;
    }

    public String getSchemaNamespace() {
        return schemaNamespace;
    }

    /**
     * Matches constant names, not versions: "talvitro_141" becomes TALVITRO_141, while "1.4.1" throws
     * IllegalArgumentException from valueOf. A null argument fails on toUpperCase.
     */
    public static ApiVers fromString(String string) throws IllegalArgumentException {
        return valueOf(string.toUpperCase(Locale.ROOT));
    }

    public static ApiVers findByVersion(String version) {
        if (version == null) {
            return null;
        }
        for (ApiVers apiVers : values()) {
            if (version.equals(apiVers.version) || version.equals(apiVers.schemaVersion)) {
                return apiVers;
            }
        }
        return null;
    }

}
