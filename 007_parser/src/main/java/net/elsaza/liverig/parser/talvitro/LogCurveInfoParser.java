/*
 * Parses a logCurveInfo element with the generic rules while copying its child values into a
 * LogCurveInfo, which LogDataParser later uses to describe columns. Each child is recorded when it
 * ends. axisDefinition children always form an array and are parsed by AxisDefinitionParser.
 */
package net.elsaza.liverig.parser.talvitro;

import java.util.Locale;
import java.util.TreeMap;

import net.elsaza.liverig.parser.Parser;

class LogCurveInfoParser extends GenericElementParser {
    private final LogCurveInfo logCurveInfo = new LogCurveInfo();

    public LogCurveInfoParser(Parser parser) {
        super(parser);
    }

    public LogCurveInfo getLogCurveInfo() {
        return logCurveInfo;
    }

    @Override
    protected boolean isRepeatedElement(String childName) {
        if ("axisDefinition".equals(childName))
            return true;
        return super.isRepeatedElement(childName);
    }

    @Override
    protected FragmentParser childParser(String childName) {
        if ("axisDefinition".equals(childName))
            return new AxisDefinitionParser(parser);
        return super.childParser(childName);
    }

    @Override
    protected void extractChildParserData(String childName, FragmentParser parser) {
        String value = ((GenericElementParser) parser).getValue();

        // Each recognized child overwrites its field, so the last occurrence wins. typeLogData is
        // lowercased with Locale.ROOT so LogDataParser can compare it against date time and
        // datetime.
        if ("columnIndex".equals(childName))
            this.logCurveInfo.columnIndex = value;
        else if ("mnemonic".equals(childName))
            this.logCurveInfo.mnemonic = value;
        else if ("unit".equals(childName))
            this.logCurveInfo.unit = value;
        else if ("nullValue".equals(childName))
            this.logCurveInfo.nullValue = value;
        else if ("typeLogData".equals(childName))
            this.logCurveInfo.typeLogData = value.toLowerCase(Locale.ROOT);
        else if ("axisDefinition".equals(childName) && this.logCurveInfo.axisDefinitions != null) {
            // The shared empty map cannot be written, so the first definition swaps in a TreeMap,
            // which keeps counts sorted by order. Definitions with order 2 count 3 and then order
            // 1 count 4 give {1=4, 2=3}, which LogDataParser reads as axes 4 then 3.
            if (this.logCurveInfo.axisDefinitions.isEmpty())
                this.logCurveInfo.axisDefinitions = new TreeMap<>();

            AxisDefinitionParser axisDefinitionParser = (AxisDefinitionParser) parser;
            String order = axisDefinitionParser.getOrder();
            String count = axisDefinitionParser.getCount();

            try {
                this.logCurveInfo.axisDefinitions.put(Short.valueOf(order), Short.valueOf(count));
            } catch (NumberFormatException e) {
                // A non-numeric or out-of-range order or count sets the map to null. The branch
                // above then skips every later axisDefinition, and LogDataParser leaves that curve
                // without axes.
                this.logCurveInfo.axisDefinitions = null;
            }
        }


        super.extractChildParserData(childName, parser);
    }
}
