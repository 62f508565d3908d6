/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a query's performance
 * report.
 */
package net.elsaza.live;

public class PerformanceInfo extends ControlEvent {
}
