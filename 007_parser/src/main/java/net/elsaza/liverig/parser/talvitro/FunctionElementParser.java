/*
 * Parses a function element like a generic element but treats each dataObject child as repeatable;
 * CapServerObjectParser uses it for its function children.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class FunctionElementParser extends GenericElementParser {
    public FunctionElementParser(Parser parser) {
        super(parser);
    }

    @Override
    protected boolean isRepeatedElement(String name) {
        if ("dataObject".equals(name))
            return true;
        return super.isRepeatedElement(name);
    }
}
