/*
 * Levels of DTO detail; WellData skips building dataset DTOs only for REFERENCE.
 */
package net.elsaza.liverig.plugin.wells.web;

public enum DtoType {
	FULL, REFERENCE, ONE_LEVEL_DEEP_REFERENCE
}
