/*
 * Handles inbound error responses by printing the body and passing a converted copy to the shared
 * error callback. Any other type byte is forwarded to the next handler, and a message with a null
 * header is dropped here.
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

public class ErrorReqHandler extends SimpleChannelInboundHandler {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        if (header != null) {
            byte type = header.getType().byteAt(0);
            if (type == MessageType.ERROR_RESP.value()) {
                // The protocol message is copied into the client message form so that the callback
                // receives that form and not the raw protocol object.
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                System.out.println("error:" + newMsg.getBody());
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.ERROR_CALLBACK);
                // The callback is looked up on every message from the singleton registry, and its
                // count is reset before processing.
                callback.resetCount();
                callback.process(newMsg);
            } else {
                // The original msg object is forwarded unchanged so that later handlers can
                // perform their own type checks.
                ctx.fireChannelRead(msg);
            }
        }
    }
}
