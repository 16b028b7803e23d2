/*
 * Checks that PacketRequest chooses the single or group request type from its boolean flag and
 * fills to or groupId accordingly, leaving the other one "". The checks also cover that from comes
 * from ConnectionParameter, a given message id is kept while a null or empty one is replaced by a
 * generated id, media type defaults to TEXT, and attachments are carried.
 */
package com.im.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.im.client.MediaType;
import com.im.client.MessageType;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessageProtos;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class PacketRequestTest {

    @Test
    void chatAndPushGoToAnAccountOrAGroup() throws Exception {
        // The builders read the sender from this singleton, so it is set before anything is built.
        ConnectionParameter.getInstance().setFrom("alice");
        PacketRequest request = PacketRequest.getInstance();
        assertSingle(request.buildChatReq("bob", "hi", false, "m1"), MessageType.SINGLE_CHAT_REQ);
        assertSingle(request.buildPushReq("bob", "hi", false, "m1"), MessageType.SINGLE_PUSH_REQ);
        // This overload takes a media type, 3 here, and an attachment map. The null message id is
        // replaced by a generated one.
        assertGroup(request.buildChatReq("team", "hi", 3, true, null, Collections.singletonMap("file", "a.txt")), MessageType.GROUP_CHAT_REQ);
        assertGroup(request.buildPushReq("team", "hi", 3, true, "", Collections.singletonMap("file", "a.txt")), MessageType.GROUP_PUSH_REQ);
    }

    private static void assertSingle(IMMessageProtos.IMMessage msg, MessageType type) {
        HeaderProtos.Header header = msg.getHeader();
        assertEquals(type.value(), header.getType().byteAt(0));
        assertEquals("bob", header.getTo());
        assertEquals("", header.getGroupId());
        assertEquals("alice", header.getFrom());
        assertEquals("m1", header.getMessageId());
        assertEquals(MediaType.TEXT.value(), header.getMediaType());
        // Builders without an attachment argument add no attachment entries.
        assertEquals(0, header.getAttachmentCount());
        assertEquals("hi", msg.getBody().toStringUtf8());
    }

    private static void assertGroup(IMMessageProtos.IMMessage msg, MessageType type) {
        HeaderProtos.Header header = msg.getHeader();
        assertEquals(type.value(), header.getType().byteAt(0));
        assertEquals("team", header.getGroupId());
        assertEquals("", header.getTo());
        // Both null and "" as the message id produce a generated, nonempty id.
        assertFalse(header.getMessageId().isEmpty());
        assertEquals(3, header.getMediaType());
        assertEquals("a.txt", header.getAttachment(0).getValue().toStringUtf8());
    }
}
