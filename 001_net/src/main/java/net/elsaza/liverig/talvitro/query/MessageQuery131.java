/*
 * Builds the 1.3.1 form of the message query and turns its reply into a MessageData through
 * MessageQuery.Parser.
 */
package net.elsaza.liverig.talvitro.query;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MessageData;

class MessageQuery131 extends AbstractMessageQuery131 implements MessageQuery {
    private final boolean raw;

    MessageQuery131(String uidWell, String uidWellbore, String uid, boolean raw) {
        super(uidWell, uidWellbore, uid, true);
        this.raw = raw;
    }

    @Override
    public String options() {
        // Asks the server for only the elements named in the query template.
        return "returnElements=requested";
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
