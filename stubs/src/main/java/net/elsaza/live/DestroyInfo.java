/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the query is gone;
 * nothing follows.
 */
package net.elsaza.live;

public class DestroyInfo extends ControlEvent {
}
