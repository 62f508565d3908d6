/*
 * Holds a perspective's id and name; only the id can be read back.
 */
package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.model.Perspective;

/**
 * A wrapper class for perspective fields.
 */
public class PerspectiveData {
    private Integer id;
    private String name;

    public PerspectiveData(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The perspective must not be null, since both of its getters are called.
     */
    public PerspectiveData(Perspective perspective) {
        this(perspective.getId(), perspective.getName());
    }

    public Integer getId() {
        return id;
    }
}
