/*
 * Stand-in for the host platform (net.elsaza.live), which no registry serves: stored extension
 * instances.
 */
package net.elsaza.live.queries;

import net.elsaza.live.CriteriaSpecificationBase;
import net.elsaza.live.model.Extension;

public class AllExtensions extends CriteriaSpecificationBase<Extension> {
    public AllExtensions() {
        super(Extension.class);
    }

    public AllExtensions byType(String type) {
        where(entity -> type.equals(entity.getType()));
        return this;
    }
}
