/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: perspectives.
 */
package net.elsaza.live.queries;

import java.util.Objects;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.Perspective;

public class AllPerspectives extends CriteriaSpecificationBase<Perspective> {
    public AllPerspectives() {
        super(Perspective.class);
    }

    public AllPerspectives byId(Integer id) {
        where(entity -> Objects.equals(entity.getId(), id));
        return this;
    }
}
