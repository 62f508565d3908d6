/*
 * Defines the message-list query contract and a parser that collects one MessageHeader per parsed
 * event whose object is "message", in event order, building each with the header reader of
 * MessageQuery's parser and ignoring the event's data map.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.List;
import java.util.Map;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MessageHeader;

public interface MessageListQuery extends Query {

    @Override
    List<MessageHeader> parse(TALVITROResult result) throws ParseException;

    static class Parser extends AbstractParser {
        private final List<MessageHeader> result;

        public Parser(List<MessageHeader> result) {
            this.result = result;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"message".equals(object.get("object"))) return;

            result.add(MessageQuery.Parser.getHeader(object));
        }
    }
}
