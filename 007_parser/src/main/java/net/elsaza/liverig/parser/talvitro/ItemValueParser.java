/*
 * Parses like the generic parser while also remembering the text of its item child, readable
 * through getItemValue after parsing; when there are several item children, the last one wins.
 */
package net.elsaza.liverig.parser.talvitro;

import net.elsaza.liverig.parser.Parser;

class ItemValueParser extends GenericElementParser {
    private String itemValue;

    public ItemValueParser(Parser parser) {
        super(parser);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        String value = ((GenericElementParser)parser).getValue();

        if ("item".equals(childName))
            this.itemValue = value;
        super.extractChildParserData(childName, parser);
    }

    public String getItemValue() {
        return itemValue;
    }
}
