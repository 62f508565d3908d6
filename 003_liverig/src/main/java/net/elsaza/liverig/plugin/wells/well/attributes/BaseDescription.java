/*
 * Holds one mutable name that Description inherits, along with its getter and setter.
 */
package net.elsaza.liverig.plugin.wells.well.attributes;

public class BaseDescription {

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
