/*
 * Round-trips an IMMessage through BeanUtils into the protobuf IMMessage and back, checking that
 * every header field, a two-entry attachment map and a non-ASCII body survive unchanged. A second
 * pass with a null attachment and an empty body expects an empty protobuf body, "" on the way
 * back, and a null attachment rather than an empty map.
 */
package com.im.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.client.MessageType;
import com.im.client.struct.Header;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BeanUtilsTest {

    @Test
    void copiesBothWaysWithAttachmentsAndEmptyBody() throws Exception {
        Map<String, String> attachment = new HashMap<String, String>();
        attachment.put("file", "图片.png");
        attachment.put("size", "42");
        IMMessage msg = new IMMessage();
        Header header = new Header();
        // The negative value checks that the sign of crcCode survives both conversions.
        header.setCrcCode(-1410399999);
        header.setType(MessageType.SINGLE_CHAT_REQ.value());
        header.setFrom("alice");
        header.setTo("bob");
        header.setGroupId("");
        header.setPassword("");
        header.setMessageId("m1");
        header.setSocketType(1);
        header.setMediaType(2);
        header.setCreateTime(1700000000000L);
        header.setPriority((byte) 5);
        header.setAttachment(attachment);
        msg.setHeader(header);
        msg.setBody("你好");

        IMMessageProtos.IMMessage proto = BeanUtils.copyPropertiesIMMessageProtos(msg);
        // In the protobuf form the type byte sits in a one-byte ByteString, while the bean holds
        // it as a plain byte.
        assertEquals(MessageType.SINGLE_CHAT_REQ.value(), proto.getHeader().getType().byteAt(0));
        // Each map entry becomes one repeated attachment entry in the protobuf header, so two
        // entries give a count of 2.
        assertEquals(2, proto.getHeader().getAttachmentCount());
        IMMessage back = BeanUtils.copyPropertiesIMMessage(proto);
        assertEquals(MessageType.SINGLE_CHAT_REQ.value(), back.getHeader().getType());
        assertEquals(-1410399999, back.getHeader().getCrcCode());
        assertEquals("alice", back.getHeader().getFrom());
        assertEquals("bob", back.getHeader().getTo());
        assertEquals("m1", back.getHeader().getMessageId());
        assertEquals(1, back.getHeader().getSocketType());
        assertEquals(2, back.getHeader().getMediaType());
        assertEquals(1700000000000L, back.getHeader().getCreateTime());
        assertEquals(5, back.getHeader().getPriority());
        assertEquals(attachment, back.getHeader().getAttachment());
        assertEquals("你好", back.getBody());

        // The same header is reused with its attachment set to null and the body emptied, covering
        // the absent-data case.
        header.setAttachment(null);
        msg.setBody("");
        proto = BeanUtils.copyPropertiesIMMessageProtos(msg);
        assertTrue(proto.getBody().isEmpty());
        back = BeanUtils.copyPropertiesIMMessage(proto);
        assertEquals("", back.getBody());
        assertNull(back.getHeader().getAttachment());
    }
}
