/*
 * Parses a capServer object the way ObjectParser does, with two differences: each function child
 * is repeatable and is parsed by FunctionElementParser, which also makes dataObject repeatable.
 * Every other child gets a plain GenericElementParser rather than the base choice.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.List;

import net.elsaza.liverig.parser.EventBuffer;
import net.elsaza.liverig.parser.Parser;

class CapServerObjectParser extends ObjectParser {
    public CapServerObjectParser(Parser parser, String rootElementType, String version, List<String> otherElementNames, List<EventBuffer> others) {
        super(parser, rootElementType, version, otherElementNames, others);
    }

    @Override
    protected boolean isRepeatedElement(String name) {
        if ("function".equals(name))
            return true;
        return super.isRepeatedElement(name);
    }

    @Override
    protected FragmentParser childParser(String name) {
        if ("function".equals(name))
            return new FunctionElementParser(parser);
        else
            return new GenericElementParser(parser);
    }
}
