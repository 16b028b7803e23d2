/*
 * Builds the protobuf request messages the client sends: login, offline, chat, push, read receipt,
 * heartbeat, answer, logout and reconnect. Each builder stamps a fresh Header with the same
 * crcCode literal, a one-byte type taken from MessageType, and TEXT media unless a media type is
 * passed in. It then wraps the Header, and a UTF-8 body for chat, push and read, in an IMMessage
 * and calls build(). Sender, socket type and password come either from arguments or from the
 * ConnectionParameter instance at call time. The public chat and push overloads only fill defaults
 * and delegate to mixBuildChatReq or mixBuildPushReq.
 */
package com.im.client.util;

import com.google.protobuf.ByteString;
import com.im.client.MediaType;
import com.im.client.MessageType;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessageProtos;

import java.util.Iterator;
import java.util.Map;

/**
 * @description:请求包的组装
 */
public class PacketRequest {

    /**
     * Private, so the holder's field is the only instance.
     */
    private PacketRequest() {
    }

    /**
     * The JVM initialises this nested class, and so creates the instance, once, on the first
     * getInstance call.
     */
    private static class PacketRequestHolder {
        public static PacketRequest packetRequest = new PacketRequest();
    }

    public static PacketRequest getInstance() {
        return PacketRequestHolder.packetRequest;
    }

    /**
     * 登录协议包的组装
     */
    public IMMessageProtos.IMMessage buildLoginReq(String from, String password) {
        // Login takes from and password as arguments; only the socket type is read from
        // ConnectionParameter.
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        // Every builder in this class writes this same crcCode literal; keep all copies identical
        // when changing it.
        builderHeader.setCrcCode(-1410399999);
        builderHeader.setSocketType(parameter.getSocketType());
        builderHeader.setMediaType(MediaType.TEXT.value());
        builderHeader.setFrom(from);
        builderHeader.setPassword(password);
        // The type travels as a single-byte ByteString, which BeanUtils.copyPropertiesIMMessage
        // reads back with byteAt(0).
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.LOGIN_REQ.value()}));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        // The login packet carries no body, recipient or messageId.
        return builderMsg.build();
    }

    /**
     * 离线协议包的组装
     */
    public IMMessageProtos.IMMessage buildOffLineReq(String from) {
        // Mirrors buildLoginReq without a password; the sender again comes from the argument, not
        // from ConnectionParameter.
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        builderHeader.setCrcCode(-1410399999);
        builderHeader.setSocketType(parameter.getSocketType());
        builderHeader.setMediaType(MediaType.TEXT.value());
        builderHeader.setFrom(from);
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.OFFLINE_REQ.value()}));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }


    /**
     * 聊天消息请求协议包组装
     *
     * @param to        消息接收方标识
     * @param msg       消息内容
     * @param isGroup   是否群组消息
     * @param messageId 消息唯一标示Id
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildChatReq(String to, String msg, boolean isGroup, String messageId) throws Exception {
        // Defaults media type to TEXT and attachment to null; the next three overloads each supply
        // one or both of these themselves.
        return mixBuildChatReq(to, msg, MediaType.TEXT.value(), isGroup, messageId, null);
    }


    /**
     * 聊天消息请求协议包组装
     *
     * @param to        消息接收方标识
     * @param msg       消息内容
     * @param mediaType 媒体类型
     * @param isGroup   是否群组消息
     * @param messageId 消息唯一标示Id
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildChatReq(String to, String msg, int mediaType, boolean isGroup, String messageId) throws Exception {
        // Caller-chosen media type, no attachment.
        return mixBuildChatReq(to, msg, mediaType, isGroup, messageId, null);
    }

    /**
     * 聊天消息请求协议包组装
     *
     * @param to         消息接收方标识
     * @param msg        消息内容
     * @param isGroup    是否群组消息
     * @param messageId  消息唯一标示Id
     * @param attachment 附件
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildChatReq(String to, String msg, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        // TEXT media with the caller's attachment map.
        return mixBuildChatReq(to, msg, MediaType.TEXT.value(), isGroup, messageId, attachment);
    }

    /**
     * 聊天消息请求协议包组装
     *
     * @param to         消息接收方标识
     * @param msg        消息内容
     * @param mediaType  媒体类型
     * @param isGroup    是否群组消息
     * @param messageId  消息唯一标示Id
     * @param attachment 附件
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildChatReq(String to, String msg, int mediaType, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        // Passes every argument through unchanged.
        return mixBuildChatReq(to, msg, mediaType, isGroup, messageId, attachment);
    }

    /**
     * 推送消息请求协议包组装
     *
     * @param to        消息接收方标识
     * @param msg       消息内容
     * @param isGroup   是否群组消息
     * @param messageId 消息唯一标示Id
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildPushReq(String to, String msg, boolean isGroup, String messageId) throws Exception {
        // Same default pattern as the chat overloads, but builds a push packet via
        // mixBuildPushReq.
        return mixBuildPushReq(to, msg, MediaType.TEXT.value(), isGroup, messageId, null);
    }

    /**
     * 推送消息请求协议包组装
     *
     * @param to        消息接收方标识
     * @param msg       消息内容
     * @param mediaType 媒体类型
     * @param isGroup   是否群组消息
     * @param messageId 消息唯一标示Id
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildPushReq(String to, String msg, int mediaType, boolean isGroup, String messageId) throws Exception {
        // Caller-chosen media type, no attachment.
        return mixBuildPushReq(to, msg, mediaType, isGroup, messageId, null);
    }

    /**
     * 推送消息请求协议包组装
     *
     * @param to         消息接收方标识
     * @param msg        消息内容
     * @param isGroup    是否群组消息
     * @param messageId  消息唯一标示Id
     * @param attachment 附件
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildPushReq(String to, String msg, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        // TEXT media with the caller's attachment map.
        return mixBuildPushReq(to, msg, MediaType.TEXT.value(), isGroup, messageId, attachment);
    }

    /**
     * 推送消息请求协议包组装
     *
     * @param to         消息接收方标识
     * @param msg        消息内容
     * @param mediaType  媒体类型
     * @param isGroup    是否群组消息
     * @param messageId  消息唯一标示Id
     * @param attachment 附件
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildPushReq(String to, String msg, int mediaType, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        // Passes every argument through unchanged.
        return mixBuildPushReq(to, msg, mediaType, isGroup, messageId, attachment);
    }

    /**
     * 阅读消息请求协议包组装
     *
     * @param to        消息接收方标识
     * @param msg       消息内容
     * @param messageId 消息唯一标示Id
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildReadReq(String to, String msg, String messageId) throws Exception {
        // Read receipt: the sender comes from ConnectionParameter, and unlike login or push no
        // socket type is set.
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        builderHeader.setCrcCode(-1410399999);
        builderHeader.setMediaType(MediaType.TEXT.value());
        builderHeader.setTo(to);
        // The messageId is written as given here; unlike chat and push there is no fallback to a
        // generated id.
        builderHeader.setMessageId(messageId);
        builderHeader.setFrom(parameter.getFrom());
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.READ_REQ.value()}));
        // msg must be non-null because copyFrom(null, "UTF-8") throws NullPointerException. The
        // charset overload declares UnsupportedEncodingException, hence throws Exception.
        builderMsg.setBody(ByteString.copyFrom(msg, "UTF-8"));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }

    /**
     * 心跳消息请求协议包组装
     *
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildHeatBeatReq() {
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        // The heartbeat carries only crcCode, media type and type. It has no sender, so it never
        // reads ConnectionParameter.
        builderHeader.setCrcCode(-1410399999);
        // 媒体类型
        builderHeader.setMediaType(MediaType.TEXT.value());
        // 消息类型
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.HEARTBEAT_REQ.value()}));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }


    /**
     * 应答消息请求协议包组装
     *
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildAnswerReq() throws Exception {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        // The answer packet identifies only the sender; no messageId, recipient or body is
        // attached.
        builderHeader.setCrcCode(-1410399999);
        // 媒体类型
        builderHeader.setMediaType(MediaType.TEXT.value());
        // 消息类型
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.ANSWER_REQ.value()}));
        builderHeader.setFrom(parameter.getFrom());
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }


    /**
     * 登出消息请求协议包组装
     *
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildLoginOutReq() throws Exception {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        // Identical in shape to buildAnswerReq, differing only in the LOGIN_OUT type byte.
        builderHeader.setCrcCode(-1410399999);
        // 媒体类型
        builderHeader.setMediaType(MediaType.TEXT.value());
        // 消息类型
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.LOGIN_OUT.value()}));
        builderHeader.setFrom(parameter.getFrom());
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }

    /**
     * 重连消息请求协议包组装
     *
     * @throws Exception
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildReconnectReq() throws Exception {
        // Reconnect re-sends the sender and password held by ConnectionParameter, whereas
        // buildLoginReq took them as arguments.
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        builderHeader.setCrcCode(-1410399999);
        // 通道类型
        builderHeader.setSocketType(parameter.getSocketType());
        // 媒体类型
        builderHeader.setMediaType(MediaType.TEXT.value());
        // 发送方标识及登录密码
        builderHeader.setFrom(parameter.getFrom());
        builderHeader.setPassword(parameter.getPassword());
        // 消息类型
        builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.RECONNECT_REQ.value()}));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }


    /**
     * Shared body of all buildChatReq overloads. isGroup chooses both the type byte and the header
     * field for the target: GROUP_CHAT_REQ with to stored as groupId, or SINGLE_CHAT_REQ with to
     * stored as to. No socket type is set here.
     */
    private IMMessageProtos.IMMessage mixBuildChatReq(String to, String msg, int mediaType, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        if (isGroup) {
            // 指明上下文（群组聊天协议请求包）
            builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.GROUP_CHAT_REQ.value()}));
            // 群Id
            builderHeader.setGroupId(to);
        } else {
            // 指明上下文（单人聊天协议请求包）
            builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.SINGLE_CHAT_REQ.value()}));
            // 接收方标识
            builderHeader.setTo(to);
        }
        builderHeader.setFrom(parameter.getFrom());
        // Below, a null or empty messageId is replaced by UUID.next(). For example, "" gets a
        // generated id while "m1" is kept as is.
        builderHeader.setCrcCode(-1410399999);
        // 消息Id
        builderHeader.setMessageId(messageId == null || messageId.equals("") ? UUID.next() : messageId);
        // 添加消息媒体类型
        builderHeader.setMediaType(mediaType);

        // 附件
        if (attachment != null && attachment.size() > 0) {
            // Each map entry becomes one repeated Attachment with a UTF-8 value, in the map's
            // iteration order. A null or empty map adds none.
            Iterator<Map.Entry<String, String>> it = attachment.entrySet().iterator();
            Map.Entry<String, String> entry;
            HeaderProtos.Attachment.Builder attachmentOut;
            while (it.hasNext()) {
                attachmentOut = HeaderProtos.Attachment.newBuilder();
                entry = it.next();
                attachmentOut.setKey(entry.getKey());
                attachmentOut.setValue(ByteString.copyFrom(entry.getValue(), "UTF-8"));
                builderHeader.addAttachment(attachmentOut);
            }
        }

        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        // 具体消息体
        builderMsg.setBody(ByteString.copyFrom(msg, "UTF-8"));
        // The body is encoded from msg, so msg must be non-null, as in buildReadReq.
        return builderMsg.build();
    }

    /**
     * Push twin of mixBuildChatReq with the same target and messageId rules, using GROUP_PUSH_REQ
     * or SINGLE_PUSH_REQ. Unlike chat, it also stamps the socket type from ConnectionParameter.
     */
    private IMMessageProtos.IMMessage mixBuildPushReq(String to, String msg, int mediaType, boolean isGroup, String messageId, Map<String, String> attachment) throws Exception {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // IMMessage消息组装
        IMMessageProtos.IMMessage.Builder builderMsg = IMMessageProtos.IMMessage.newBuilder();
        // header消息头组装
        HeaderProtos.Header.Builder builderHeader = HeaderProtos.Header.newBuilder();
        builderHeader.setCrcCode(-1410399999);
        builderHeader.setSocketType(parameter.getSocketType());
        builderHeader.setFrom(parameter.getFrom());
        // 消息Id
        builderHeader.setMediaType(mediaType).setMessageId(messageId == null || messageId.equals("") ? UUID.next() : messageId);
        // Group pushes put the target in groupId; single pushes put it in to.
        if (isGroup) {
            // 指明上下文（群组推送协议请求包）
            builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.GROUP_PUSH_REQ.value()}));
            // 群Id
            builderHeader.setGroupId(to);
        } else {
            // 指明上下文（单人推送协议请求包）
            builderHeader.setType(ByteString.copyFrom(new byte[]{MessageType.SINGLE_PUSH_REQ.value()}));
            // 接收方标识
            builderHeader.setTo(to);
        }

        // 附件
        if (attachment != null && attachment.size() > 0) {
            // Attachments are converted exactly as in mixBuildChatReq: one Attachment per entry,
            // UTF-8 values, in map order.
            Iterator<Map.Entry<String, String>> it = attachment.entrySet().iterator();
            Map.Entry<String, String> entry;
            HeaderProtos.Attachment.Builder attachmentOut;
            while (it.hasNext()) {
                attachmentOut = HeaderProtos.Attachment.newBuilder();
                entry = it.next();
                attachmentOut.setKey(entry.getKey());
                attachmentOut.setValue(ByteString.copyFrom(entry.getValue(), "UTF-8"));
                builderHeader.addAttachment(attachmentOut);
            }
        }

        // Setting the body before the header is harmless, since both only fill the builder before
        // build() runs.
        builderMsg.setBody(ByteString.copyFrom(msg, "UTF-8"));
        //组装协议Msg
        builderMsg.setHeader(builderHeader);
        return builderMsg.build();
    }
}
