/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: links into the host's
 * pages.
 */
package net.elsaza.live;

public class LiveUrls {
    public static String widget(String id) {
        return "/widgets/" + id;
    }
}
