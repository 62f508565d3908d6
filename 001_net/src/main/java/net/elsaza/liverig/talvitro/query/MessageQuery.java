/*
 * Declares the message query, whose parse yields a MessageData, and the event parser that fills
 * it. The parser ignores every event whose object type is not "message". The first message event
 * builds the header from well, wellbore and object uids and names. A later event checks its uids
 * against that header but never replaces it, and no message body is read.
 */
package net.elsaza.liverig.talvitro.query;

import java.util.Map;
import java.util.Objects;

import net.elsaza.liverig.parser.ParseException;
import net.elsaza.liverig.talvitro.TALVITROResult;
import net.elsaza.liverig.talvitro.objects.MessageData;
import net.elsaza.liverig.talvitro.objects.MessageHeader;

public interface MessageQuery extends RawDataQuery {
    @Override
    MessageData parse(TALVITROResult result) throws ParseException;

    class Parser extends AbstractParser {
        private final MessageData result;

        public Parser(MessageData result) {
            this.result = result;
        }

        /**
         * Copies six string fields. A key that is missing or holds a non-String leaves its field
         * null.
         */
        static MessageHeader getHeader(Map<String, Object> object) {
            MessageHeader header = new MessageHeader();
            header.setUidWell(getString(object, "uidWell"));
            header.setUidWellbore(getString(object, "uidWellbore"));
            header.setUid(getString(object, "uid"));
            header.setNameWell(getString(object, "nameWell"));
            header.setNameWellbore(getString(object, "nameWellbore"));
            header.setName(getString(object, "name"));
            return header;
        }

        @Override
        protected void event(Map<String, Object> object, Map<String, Object> data) {
            if (!"message".equals(object.get("object"))) return;
            MessageHeader header = result.getHeader();
            // Only the first matching event supplies the header, so the result names the first
            // message the server returned.
            if (header == null) {
                header = getHeader(object);
                result.setHeader(header);
            } else {
                if (!Objects.equals(header.getUidWell(), getString(object, "uidWell"))) return;
                if (!Objects.equals(header.getUidWellbore(), getString(object, "uidWellbore"))) return;
                if (!Objects.equals(header.getUid(), getString(object, "uid"))) return;
            }
        }
    }
}
