/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: a perspective, a
 * group of dashboards and assets.
 */
package net.elsaza.live.model;

public class Perspective {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
