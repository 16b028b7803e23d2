/*
 * Builds answer-response protobuf messages from received IMMessage objects through one lazily
 * created shared instance.
 */
package com.im.client.util;

import com.im.client.MediaType;
import com.im.client.MessageType;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;

/**
 * @description:应答包的组装
 */
public class PacketResponse {

    private PacketResponse() {
    }

    /**
     * The holder class initializes on the first getInstance call, which creates the instance
     * lazily.
     */
    private static class PacketResponseHolder {
        public static PacketResponse packetResponse = new PacketResponse();
    }

    public static PacketResponse getInstance() {
        return PacketResponseHolder.packetResponse;
    }

    /**
     * 应答消息应答协议包组装
     *
     * @return: Msg
     */
    public IMMessageProtos.IMMessage buildAnswerResponse(IMMessage msg) throws Exception {
        // Sets the type and media type on the caller's own header, so msg itself is changed before
        // it is converted.
        msg.getHeader().setType(MessageType.ANSWER_RESP.value());
        msg.getHeader().setMediaType(MediaType.TEXT.value());
        return BeanUtils.copyPropertiesIMMessageProtos(msg);
    }
}
