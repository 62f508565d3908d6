/*
 * Collects the text of the order and count children of an axis definition element. Each value is
 * captured as that child ends and can be read through the getters once parsing is done.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class AxisDefinitionParser extends GenericElementParser {
    private String order;
    private String count;

    public AxisDefinitionParser(Parser parser) {
        super(parser);
    }

    public String getOrder() {
        return order;
    }

    public String getCount() {
        return count;
    }

    @Override
    protected void extractChildParserData(String name, FragmentParser parser) {
        String value = ((GenericElementParser) parser).getValue();
        if ("order".equals(name))
            order = value;
        else if ("count".equals(name))
            count = value;
        // The base handling still runs for every child, including order and count.
        super.extractChildParserData(name, parser);
    }
}
