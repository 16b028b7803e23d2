/*
 * Handles single and group push messages by first sending an answer back to the server and then
 * handing the push to the shared push callback. A single converted message object is modified in
 * place to build the answer, then restored to its received values before the callback sees it.
 * Other type bytes are forwarded to the next handler, and a message with a null header is dropped.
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

public class PushReqHandler extends SimpleChannelInboundHandler {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        if (header != null) {
            byte type = message.getHeader().getType().byteAt(0);
            if (type == MessageType.SINGLE_PUSH_RESP.value() || type == MessageType.GROUP_PUSH_RESP.value()) {
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                // The received body and sender are saved here because both fields are overwritten
                // while the answer is built.
                String msgReq = newMsg.getBody();
                String from = newMsg.getHeader().getFrom();

                System.out.println("SINGLE_PUSH_RESP :" + msgReq + "\tfrom=" + message.getHeader().getFrom() + "\tattachments:" + message.getHeader().getAttachmentList());

                /**
                 收到推送消息后，需要回复推送应答消息
                 */
                ConnectionParameter parameter = ConnectionParameter.getInstance();
                // The answer is sent with the local client's own id as sender, taken from the
                // ConnectionParameter singleton.
                newMsg.getHeader().setFrom(parameter.getFrom());
//      由于消息封装为protocol的时候会获取body的值，
//                应该是下面的值为 [8888] jsonArray数组
                JSONArray messageIds = new JSONArray();
                // The id is added as a string, so message id 8888 gives the body ["8888"].
                messageIds.add(String.valueOf(newMsg.getHeader().getMessageId()));
                newMsg.setBody(messageIds.toJSONString());
                newMsg.getHeader().setType(MessageType.ANSWER_RESP.value());
                IMMessageProtos.IMMessage answerResponse = PacketResponse.getInstance().buildAnswerResponse(newMsg);
                // The answer is written and flushed before the callback runs, so the server is
                // answered even if the callback throws.
                ctx.writeAndFlush(answerResponse);
                // The body, sender and type are restored so that the callback receives the push as
                // it arrived, not the answer fields.
                newMsg.setBody(msgReq);
                newMsg.getHeader().setFrom(from);
                newMsg.getHeader().setType(type);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.PUSH_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }


}
