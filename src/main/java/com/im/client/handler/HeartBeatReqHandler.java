/*
 * Keeps the connection alive. It answers each server heartbeat and counts read-idle events since
 * the last one, reconnecting once too many pile up. It also sends a heartbeat request whenever the
 * channel has been write-idle. The counter is its only state and is reset only by a heartbeat
 * response.
 */
package com.im.client.handler;

import com.im.client.MessageType;
import com.im.client.core.IMClient;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessageProtos;
import com.im.client.util.PacketRequest;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 处理来自服务端的心跳消息以及读写空闲事件，其余消息交给下一个handler继续处理
 */
public class HeartBeatReqHandler extends SimpleChannelInboundHandler {
    //读超时达到该次数后开始重连
    private static final int MAX_UN_REC_PONG_TIMES = 3;
    /**
     * Counts read-idle events since the last heartbeat response, per handler instance. Starting at
     * 0, the first three read-idle events raise it to 3; the fourth and every later one calls
     * connect until a heartbeat resets it.
     */
    private AtomicInteger unRecPingTimes = new AtomicInteger(0);

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        IMMessageProtos.IMMessage message = (IMMessageProtos.IMMessage) msg;
        HeaderProtos.Header header = message.getHeader();
        if (header != null) {
            byte type = header.getType().byteAt(0);
            if (type == MessageType.HEARTBEAT_RESP.value()) {
                System.out.println("接收到服务端的心跳 :" + type);
                unRecPingTimes.set(0);
                ctx.writeAndFlush(PacketRequest.getInstance().buildAnswerReq());
            }
            // Every message, heartbeats included, continues down the pipeline.
            ctx.fireChannelRead(msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        System.out.println("client heart user event");
        // Idle events come from Netty's IdleStateHandler, which must sit earlier in the pipeline
        // for this branch to run.
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent event = (IdleStateEvent) evt;
            if (event.state() == IdleState.READER_IDLE) {
                System.out.println("接受服务器心跳包超时");
                if (unRecPingTimes.get() >= MAX_UN_REC_PONG_TIMES) {
                    System.out.println("接受服务器心跳包超时，开始重连server...");
                    IMClient.getClient().connect();
                } else {
                    unRecPingTimes.incrementAndGet();
                }
            } else if (event.state() == IdleState.WRITER_IDLE) {
                System.out.println("===客户端===(WRITER_IDLE 写超时)");
                IMMessageProtos.IMMessage imMessage = PacketRequest.getInstance().buildHeatBeatReq();
                ctx.writeAndFlush(imMessage);
            }
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        ctx.fireExceptionCaught(cause);
    }
}
