/*
 * Handles inbound messages whose header type byte marks an answer response or a server heartbeat
 * response, and passes every other type on to the next handler in the pipeline. Answers are only
 * printed, while heartbeats are converted to the client message form and handed to the shared
 * answer callback. A message whose header is null is neither handled nor forwarded.
 */
package com.im.client.handler;

import com.im.client.CallbackType;
import com.im.client.MessageType;
import com.im.client.callback.ClientCallback;
import com.im.client.callback.DefaultClientCallback;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;
import com.im.client.util.BeanUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class AnswerReqHandler extends SimpleChannelInboundHandler {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        if (header != null) {
            // Only the first byte of the header type field is compared with the MessageType
            // values.
            byte type = header.getType().byteAt(0);
            if (type == MessageType.ANSWER_RESP.value()) {
                System.out.println("获取 answer msg:" + message.getBody().toStringUtf8());
            } else if (type == MessageType.HEARTBEAT_RESP.value()) {
                //服务端心跳包交给应答回调处理
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.ANSWER_CALLBACK);
                // The count is reset before process is called, the same order the error and push
                // handlers use.
                callback.resetCount();
                callback.process(newMsg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }
}
