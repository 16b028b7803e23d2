/*
 * Drives login for the client connection. When the channel becomes active, it sends either a
 * reconnect request or a login with the stored credentials, chosen by the shared
 * ConnectionParameter. A successful login response triggers a request for offline messages, whose
 * later response is acknowledged by key and handed to the offline callback. A failed login or a
 * logout from the server marks the client logged out, and messages of other types go to the next
 * handler.
 */
package com.im.client.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.im.client.CallbackType;
import com.im.client.MessageType;
import com.im.client.callback.ClientCallback;
import com.im.client.callback.DefaultClientCallback;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.core.IMClient;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;
import com.im.client.util.BeanUtils;
import com.im.client.util.PacketRequest;
import com.im.client.util.PacketResponse;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class LoginAuthReqHandler extends SimpleChannelInboundHandler<Object> {
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
//        由于client每次登录后都保存了from,password数据,这里需要使用两个不同的请求，登录以及断线重连

        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // The reconnect flag alone decides which of the two requests is sent on each activation.
        if (parameter.isReconnect()) {
//            断线重连传送到服务端的消息
            ctx.writeAndFlush(PacketRequest.getInstance().buildReconnectReq());
        } else {
//            使用保存的账号密码登录
            ctx.writeAndFlush(PacketRequest.getInstance().buildLoginReq(parameter.getFrom(), parameter.getPassword()));
        }
    }

    @Override
    public void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        if (header != null) {
            byte type = message.getHeader().getType().byteAt(0);
            if (type == MessageType.LOGIN_RESP.value()) {
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                String loginResult = newMsg.getBody();
                // Only a body of exactly "0" counts as success; "1", an empty body or null all
                // take the failure path.
                if (!"0".equals(loginResult)) {
                    /**
                     * 登录失败
                     */
                    System.out.println("登录失败");
                    // On failure the client state is reset and the channel closed before the error
                    // callback sees the response.
                    IMClient.getClient().loginOut();
                    ctx.close();
                    DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                    ClientCallback callback = defaultClientCallback.getCallback(CallbackType.ERROR_CALLBACK);
                    callback.resetCount();
                    callback.process(newMsg);
                } else {
                    /**
                     * 登录成功,主动向server 发起请求离线消息的指令
                     */
                    System.out.println("登录成功 : " + newMsg);
                    ConnectionParameter parameter = ConnectionParameter.getInstance();
                    // The offline request is written before the login callback runs, and its
                    // answer is handled later in the OFFLINE_RESP branch.
                    ctx.writeAndFlush(PacketRequest.getInstance().buildOffLineReq(parameter.getFrom()));
                    DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                    ClientCallback callback = defaultClientCallback.getCallback(CallbackType.LOGIN_CALLBACK);
                    callback.resetCount();
                    callback.process(newMsg);
                }
            } else if (type == MessageType.OFFLINE_RESP.value()) {
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);
                String offlineResult = newMsg.getBody();
                System.out.println("获取离线消息 OK : " + newMsg);
                System.out.println("offlineResult:\n" + offlineResult);

                //处理离线消息应答
                int mediaType = newMsg.getHeader().getMediaType();
                // A null or empty body means nothing is acknowledged, but the callback still runs.
                if (offlineResult != null && !offlineResult.equals("")) {
                    // The body must be a JSON object whose keys become the acknowledgement, so
                    // {"101":…,"102":…} is answered with a body listing "101" and "102"; any other
                    // text makes parseObject throw, which reaches exceptionCaught.
                    JSONObject offlineJson = JSON.parseObject(offlineResult, JSONObject.class);
                    JSONArray answerArray = new JSONArray();
                    answerArray.addAll(offlineJson.keySet());
                    newMsg.setBody(answerArray.toJSONString());
                    System.out.println("--------------------answerArray.toJSONString()-----------\t:" + answerArray.toJSONString());
                    IMMessageProtos.IMMessage answerResponse = PacketResponse.getInstance().buildAnswerResponse(newMsg);
                    ctx.writeAndFlush(answerResponse);
                }
                //应答处理完成把值付给原来的属性
                newMsg.getHeader().setMediaType(mediaType);
                newMsg.getHeader().setType(type);
                newMsg.setBody(offlineResult);
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.OFFLINE_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else if (type == MessageType.LOGIN_OUT.value()) {
                System.out.println("用户退出");
                IMMessage newMsg = BeanUtils.copyPropertiesIMMessage(message);

//                    修改连接和登录状态
                IMClient.getClient().loginOut();

                // A logout is reported through the login callback, and this branch does not close
                // the channel itself.
                DefaultClientCallback defaultClientCallback = DefaultClientCallback.getInstance();
                ClientCallback callback = defaultClientCallback.getCallback(CallbackType.LOGIN_CALLBACK);
                callback.resetCount();
                callback.process(newMsg);
            } else {
                ctx.fireChannelRead(msg);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // The exception is passed on first and the channel is then closed, so any error in this
        // handler, including a malformed offline body, ends the connection.
        ctx.fireExceptionCaught(cause);
        ctx.close();
    }
}
