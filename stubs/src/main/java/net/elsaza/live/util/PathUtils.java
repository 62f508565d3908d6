/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: settings paths.
 */
package net.elsaza.live.util;

public class PathUtils {
    /**
     * The number of names in the path: "/" is 0, "/a/b" is 2.
     */
    public static int level(String path) {
        int level = 0;
        for (String name : path.split("/")) {
            if (!name.isEmpty())
                level++;
        }
        return level;
    }
}
