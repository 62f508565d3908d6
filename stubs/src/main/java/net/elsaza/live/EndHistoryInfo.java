/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the query's history
 * has been delivered.
 */
package net.elsaza.live;

public class EndHistoryInfo extends ControlEvent {
}
