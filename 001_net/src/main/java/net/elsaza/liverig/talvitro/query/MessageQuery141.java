/*
 * Builds the 1.4.1 form of the message query and parses its reply the same way as the 1.3.1 form.
 */
package net.elsaza.liverig.talvitro.query;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MessageData;

class MessageQuery141 extends AbstractMessageQuery141 implements MessageQuery {
    private final boolean raw;

    MessageQuery141(String uidWell, String uidWellbore, String uid, boolean raw) {
        super(uidWell, uidWellbore, uid);
        this.raw = raw;
    }

    @Override
    public String options() {
        // Asks for all elements, where the 1.3.1 form asks only for the requested ones.
        return "returnElements=all";
    }

    @Override
    public MessageData parse(TALVITROResult talvitroResult) throws ParseException {
        String xml = talvitroResult.getXml();
        MessageData result = new MessageData();
        parse(xml, new MessageQuery.Parser(result));
        if (raw) result.setRaw(xml);
        result.setRawResult(talvitroResult.getResult());
        return result;
    }
}
