package net.elsaza.liverig.plugin.assets;

import net.elsaza.live.model.Rule;

/**
 * Holds the id, name and active flag copied from a Rule at construction; only id and name have
 * getters.
 */
public class RuleData {
    private Integer id;
    private String name;
    private Boolean active;

    public RuleData(Rule rule) {
        this.id = rule.getId();
        this.name = rule.getName();
        this.active = rule.isActive();
    }


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
