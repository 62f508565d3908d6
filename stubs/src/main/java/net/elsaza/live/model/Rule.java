/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: an alert rule.
 */
package net.elsaza.live.model;

public class Rule {
    private Integer id;
    private String name;
    private Boolean active;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean isActive() {
        return active;
    }
}
