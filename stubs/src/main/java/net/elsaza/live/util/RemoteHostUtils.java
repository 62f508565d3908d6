/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: who sent a web
 * request.
 */
package net.elsaza.live.util;

import javax.servlet.http.HttpServletRequest;

public class RemoteHostUtils {
    /**
     * "address:port" of the client.
     */
    public static String makeHost(HttpServletRequest request) {
        return request.getRemoteAddr() + ":" + request.getRemotePort();
    }

    public static String getRemoteHost(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
