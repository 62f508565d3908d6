/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: the channel of a
 * query pushed to a browser.
 */
package net.elsaza.live;

public class QueryResponse {
}
