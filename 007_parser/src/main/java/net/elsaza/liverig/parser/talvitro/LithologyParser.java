/*
 * Parses a lithology element like the generic parser but always emits qualifier children as an
 * array named qualifiers, even when only one appears.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class LithologyParser extends GenericElementParser {
    public LithologyParser(Parser parser) {
        super(parser);
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        if ("qualifier".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }
}
