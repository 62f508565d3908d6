/*
 * Describes one queryable object in a well and wellbore: its kind, identifiers, names, event type
 * and index type; apiVersion defaults to the TALVITRO_131 version and returnElements to "all".
 */
package net.elsaza.liverig.plugin.talvitro.config

import net.elsaza.liverig.plugin.talvitro.TALVITROExtensionConfig
import net.elsaza.liverig.talvitro.objects.ApiVers

interface Config {

    val uid: String
    val name: String

    val wellbore: TALVITROExtensionConfig.Wellbore
    val well: TALVITROExtensionConfig.Well
    val talvitroObject: String
    val uidWell: String
    val uidWellbore: String
    val nameWell: String
    val nameWellbore: String
    val eventType: String
    val indexType: TALVITROExtensionConfig.IndexType
    val eventLimit: Int?
    val apiVersion: String
        get() = ApiVers.TALVITRO_131.version
    val returnElements: String
        get() = "all"

}
