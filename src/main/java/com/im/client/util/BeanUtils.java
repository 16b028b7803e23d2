/*
 * Converts chat messages both ways between the protobuf wire form (IMMessageProtos.IMMessage with
 * a HeaderProtos.Header) and the plain IMMessage/Header objects, copying field by field. The
 * decoder unpacks the one-byte type, the decimal-text priority, the repeated attachments and the
 * UTF-8 body. The encoder reverses each of these, so a priority of 5 travels as the text "5" and
 * comes back as byte 5. Both methods return null for a null input.
 */
package com.im.client.util;

import com.google.protobuf.ByteString;
import com.im.client.struct.Header;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description:对象属性拷贝工具类
 */
public class BeanUtils {

    public static IMMessage copyPropertiesIMMessage(IMMessageProtos.IMMessage imMessage) throws Exception {
        if (imMessage == null) {
            return null;
        }
        IMMessage msg = new IMMessage();
        Header header = new Header();
        // crc铭码
        header.setCrcCode(imMessage.getHeader().getCrcCode());
        // 消息类型
        byte type = imMessage.getHeader().getType().byteAt(0);
        // Only the first byte of the type ByteString is used, and an empty type field makes
        // byteAt(0) throw IndexOutOfBoundsException.
        header.setType(type);
        // 发送方终端标示
        header.setFrom(imMessage.getHeader().getFrom());
        // 接收方终端标示
        header.setTo(imMessage.getHeader().getTo());
        // 群组标示
        header.setGroupId(imMessage.getHeader().getGroupId());
        // 附件
        if (imMessage.getHeader().getAttachmentCount() > 0) {
            // The map is built only when at least one attachment exists; otherwise the Header's
            // attachment stays unset.
            Map<String, String> attachment = new HashMap<String, String>();
            List<HeaderProtos.Attachment> attachments = imMessage.getHeader().getAttachmentList();

            for (HeaderProtos.Attachment att : attachments) {
                // If two entries share a key, the later one overwrites the earlier in the map.
                attachment.put(att.getKey(),att.getValue().toStringUtf8());
            }

            header.setAttachment(attachment);
        }

        // 终端登录时的密码
        header.setPassword(imMessage.getHeader().getPassword());
        // 消息优先级（以十进制文本传输，为空时不设置）
        String priorityText = imMessage.getHeader().getPriority().toStringUtf8();
        // An empty priority field leaves the Header's priority untouched. Non-numeric text, or
        // text outside -128..127, makes Byte.valueOf throw NumberFormatException.
        if (priorityText != null && !priorityText.trim().equals("")) {
            byte priority = Byte.valueOf(priorityText);
            header.setPriority(priority);
        }
        // 消息Uuid
        header.setMessageId(imMessage.getHeader().getMessageId());
        // socket通道类型
        header.setSocketType(imMessage.getHeader().getSocketType());
        // 消息媒介类型
        header.setMediaType(imMessage.getHeader().getMediaType());
        // 消息创建时间
        header.setCreateTime(imMessage.getHeader().getCreateTime());
        String body = imMessage.getBody().toStringUtf8();
        msg.setBody(body);

        msg.setHeader(header);
        return msg;
    }

    public static IMMessageProtos.IMMessage copyPropertiesIMMessageProtos(IMMessage msg) throws Exception {

        if (msg == null) {
            return null;
        }

        // The type byte is wrapped into a one-byte ByteString, the inverse of the byteAt(0) read
        // above. The priority is written as decimal text, e.g. -3 becomes "-3".
        IMMessageProtos.IMMessage.Builder imMessage= IMMessageProtos.IMMessage.newBuilder();
        HeaderProtos.Header.Builder header = HeaderProtos.Header.newBuilder();
        // 消息类型
        header.setType(ByteString.copyFrom(new byte[]{msg.getHeader().getType()}));
        // crc铭码
        header.setCrcCode(msg.getHeader().getCrcCode());
        // 发送方终端标示
        header.setFrom(msg.getHeader().getFrom());
        // 群组标示
        header.setGroupId(msg.getHeader().getGroupId());
        // 接收方终端标示
        header.setTo(msg.getHeader().getTo());
        // socket通道类型
        header.setSocketType(msg.getHeader().getSocketType());
        // 消息媒介类型
        header.setMediaType(msg.getHeader().getMediaType());
        // 消息创建时间
        header.setCreateTime(msg.getHeader().getCreateTime());
        // 消息Uuid
        header.setMessageId(msg.getHeader().getMessageId());
        // 终端登录时的密码
        header.setPassword(msg.getHeader().getPassword());
        // 消息的优先级（以十进制文本传输）
        header.setPriority(ByteString.copyFromUtf8(String.valueOf(msg.getHeader().getPriority())));
        // 附件
        if (msg.getHeader().getAttachment() != null && msg.getHeader().getAttachment().size() > 0) {
            // A fresh Attachment builder is made per entry, and the map's iteration order decides
            // the order of the repeated entries.
            Iterator<Map.Entry<String, String>> it = msg.getHeader().getAttachment().entrySet().iterator();
            Map.Entry<String, String> entry;
            HeaderProtos.Attachment.Builder attachment;
            while (it.hasNext()) {
                attachment = HeaderProtos.Attachment.newBuilder();
                entry = it.next();
                attachment.setKey(entry.getKey());
                // copyFrom with a charset name declares UnsupportedEncodingException, which is why
                // this method throws Exception.
                attachment.setValue(ByteString.copyFrom(entry.getValue(), "UTF-8"));
                header.addAttachment(attachment);
            }
        }

        // A null or empty body leaves the protobuf body at its default empty bytes, so decoding
        // yields "" rather than null.
        String body = msg.getBody();
        // 消息体
        if (body != null && !body.isEmpty()) {
            imMessage.setBody(ByteString.copyFrom(body, "UTF-8"));
        }

        imMessage.setHeader(header);
        return imMessage.build();
    }
}
