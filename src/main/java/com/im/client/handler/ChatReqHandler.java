/*
 * Handles single-chat, group-chat and read-receipt messages pushed by the server, and passes every
 * other type to the next handler. For a chat message from another user, it first writes an
 * acknowledgement on the same channel. That acknowledgement is built by temporarily overwriting
 * the sender, type and body of the converted message. The handler then restores those fields and
 * hands the message to the callback registered for its kind in DefaultClientCallback.
 */
package com.im.client.handler;

import com.alibaba.fastjson.JSONArray;
import com.im.client.CallbackType;
import com.im.client.MessageType;
import com.im.client.callback.ClientCallback;
import com.im.client.callback.DefaultClientCallback;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;
import com.im.client.util.BeanUtils;
import com.im.client.util.PacketResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Declared without a type argument, it receives every inbound object, so frames must already be
 * decoded into IMMessageProtos.IMMessage; anything else fails the cast and reaches
 * exceptionCaught.
 */
public class ChatReqHandler extends SimpleChannelInboundHandler {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        // Without a header nothing is processed or forwarded, so the message stops here.
        if (header != null) {
            // The kind is the first byte of the header's type field, kept in type so it can be
            // written back after the acknowledgement overwrites it.
            byte type = header.getType().byteAt(0);
            if (type == MessageType.SINGLE_CHAT_RESP.value()) {
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                System.out.println("SINGLE_CHAT_RESP :" + newMsg.getBody() + "\tfrom=" + newMsg.getHeader().getFrom());
//                针对单聊处理如下: 单聊消息需要自动返回应答包

                //由于属性对象会被修改为应答消息的中间属性，后面处理完之后需要再重新赋值给原来的属性对象
                String srcBody = newMsg.getBody();
                int srcMediaType = newMsg.getHeader().getMediaType();
                String srcFrom = newMsg.getHeader().getFrom();

                // The sender check below reads the untouched protobuf header; a message whose
                // sender is the local user id gets no acknowledgement but still reaches the
                // callback.
                ConnectionParameter connectionParameter = ConnectionParameter.getInstance();
//                只有发送我的来没必要应答
                if (!header.getFrom().equals(connectionParameter.getFrom())) {
                    System.out.println("返回应答信息");
                    newMsg.getHeader().setFrom(connectionParameter.getFrom());
                    //      由于消息封装为protocol的时候会获取body的值，
//                    应该是下面的值为 [8888] jsonArray数组
                    JSONArray messageIds = new JSONArray();
                    // The id is stored as a string, so a message id of 8888 gives the body
                    // ["8888"].
                    messageIds.add(String.valueOf(newMsg.getHeader().getMessageId()));
                    newMsg.setBody(messageIds.toJSONString());

                    newMsg.getHeader().setType(MessageType.ANSWER_RESP.value());
                    // The answer is built from the fields set above, so they must be in place
                    // before this call.
                    IMMessageProtos.IMMessage answerResponse = PacketResponse.getInstance().buildAnswerResponse(newMsg);
                    ctx.writeAndFlush(answerResponse);
                }
                //应答处理完成把值付给原来的属性
                newMsg.setBody(srcBody);
                // Media type, type and sender are restored along with the body so the callback
                // sees the message as it arrived.
                newMsg.getHeader().setMediaType(srcMediaType);
                newMsg.getHeader().setType(type);
                newMsg.getHeader().setFrom(srcFrom);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.SINGLE_CHAT_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else if (type == MessageType.GROUP_CHAT_RESP.value()) {
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                System.out.println("GROUP_CHAT_RESP :" + newMsg.getBody() + "\tfrom=" + newMsg.getHeader().getFrom());
//                针对群聊处理如下: 群聊消息需要自动返回应答包
                //由于属性对象会被修改为应答消息的中间属性，后面处理完之后需要再重新赋值给原来的属性对象
                String srcBody = newMsg.getBody();
                int srcMediaType = newMsg.getHeader().getMediaType();
                String srcFrom = newMsg.getHeader().getFrom();
                ConnectionParameter connectionParameter = ConnectionParameter.getInstance();
//                群聊应该对发送给我的消息给服务端应答
                if (!header.getFrom().equals(connectionParameter.getFrom())) {
                    System.out.println("返回应答信息");
                    newMsg.getHeader().setFrom(connectionParameter.getFrom());
                    newMsg.getHeader().setType(MessageType.ANSWER_RESP.value());
                    // Unlike the single-chat answer, the group answer carries an empty body
                    // instead of a list of message ids.
                    newMsg.setBody("");
                    IMMessageProtos.IMMessage answerResponse = PacketResponse.getInstance().buildAnswerResponse(newMsg);
                    ctx.writeAndFlush(answerResponse);
                }

                //应答处理完成把值付给原来的属性
                newMsg.setBody(srcBody);
                newMsg.getHeader().setMediaType(srcMediaType);
                newMsg.getHeader().setType(type);
                newMsg.getHeader().setFrom(srcFrom);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.GROUP_CHAT_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else if (type == MessageType.READ_RESP.value()) {
                // Read receipts are neither acknowledged nor altered; the converted copy goes
                // straight to the read callback.
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.READ_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else {
                // Unknown types pass unchanged to the next inbound handler.
                ctx.fireChannelRead(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Exceptions, including a failed cast, are passed on without closing the channel.
        ctx.fireExceptionCaught(cause);
    }
}
