/*
 * Runs a 1.4.1 query over the messages of one well and wellbore, passing no message uid and the
 * id-only returnElements option, and parses the reply into a list of message headers with the
 * shared message-list parser; a reply with no message objects yields an empty list.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.ArrayList;
import java.util.List;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MessageHeader;

class MessageListQuery141 extends AbstractMessageQuery141 implements MessageListQuery {
    MessageListQuery141(String uidWell, String uidWellbore) {
        super(uidWell, uidWellbore, null);
    }

    @Override
    public String options() {
        return "returnElements=id-only";
    }

    @Override
    public List<MessageHeader> parse(TALVITROResult result) throws ParseException {
        String xml = result.getXml();
        List<MessageHeader> list = new ArrayList<>();
        parse(xml, new MessageListQuery.Parser(list));
        return list;
    }
}
