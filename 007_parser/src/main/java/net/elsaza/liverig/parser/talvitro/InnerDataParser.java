/*
 * Keeps an element's attributes and own text but parses every child into a discarder, so no child
 * content reaches the output.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class InnerDataParser extends GenericElementParser {
    public InnerDataParser(Parser parser) {
        super(parser);
    }

    @Override
    protected boolean isHiddenElement(String childName) {
        return true;
    }
}
