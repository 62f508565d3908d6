/*
 * Holds one trajectory station as a mutable data class, so equals, hashCode and copy cover every
 * property; measurement groups are Measure values keyed by string.
 */
package net.elsaza.liverig.plugin.talvitro.objects

/**
 * Only target and the four Boolean? correction flags lack defaults, so each construction must pass
 * them, even as null; every other property starts empty.
 */
data class TrajectoryStation (
    var uid                     : String            = "",
    var target                  : Reference?,
    var dTimStn                 : String           = "",
    var typeTrajStation         : String             = "",
    var measures                : Map<String, Measure> = emptyMap(),
    var modelToolError          : String          = "",
    var gravAccelCorUsed        : Boolean?,
    var magXAxialCorUsed        : Boolean?,
    var sagCorUsed              : Boolean?,
    var magDrlstrCorUsed        : Boolean?,
    var statusTrajStation       : String             = "",
    var rawData                 : Map<String, Measure> = emptyMap(),
    var corUsed                 : Map<String, Measure> = emptyMap(),
    var valid                   : Map<String, Measure> = emptyMap(),
    var matrixCov               : Map<String, Measure> = emptyMap(),
    var locations               : List<Location> = emptyList()
)
