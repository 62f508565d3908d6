package net.elsaza.liverig.plugin.talvitro.writer

/*
 * Associate each CustomDataWriter to a specific node type, providing an
 *  extensibility point for each node to gain new custom data.
 */
enum class CustomDataType {Well, Wellbore, Log, Trajectory, Message}
