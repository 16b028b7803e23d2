/*
 * Holds a single process-wide connection to the server, built on Netty. connect builds a pipeline
 * that frames protobuf messages with varint length prefixes and raises idle events. It passes
 * decoded messages through the login, heartbeat, chat, push, answer and error handlers in that
 * order. sendMessage writes to whatever channel connect last created. connect and loginOut are
 * synchronized on the instance, so replacing and closing the channel cannot interleave. Every
 * channel shares one event-loop group of daemon threads, which do not keep the JVM alive.
 */
package com.im.client.core;

import com.im.client.compoment.ConnectionParameter;
import com.im.client.handler.AnswerReqHandler;
import com.im.client.handler.ChatReqHandler;
import com.im.client.handler.ErrorReqHandler;
import com.im.client.handler.HeartBeatReqHandler;
import com.im.client.handler.LoginAuthReqHandler;
import com.im.client.handler.PushReqHandler;
import com.im.client.struct.IMMessageProtos;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * 客户端连接：建立到服务端的连接、发送消息、退出登录
 */
public class IMClient {
    //读空闲时间(秒)，期间未收到服务端消息触发 READER_IDLE
    public static final int READER_IDLE_TIME = 60;
    //写空闲时间(秒)，期间未发送消息触发 WRITER_IDLE，发送心跳
    public static final int WRITER_IDLE_TIME = 20;

    /**
     * A thread count of 0 selects Netty's default number of threads.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(0, new DefaultThreadFactory("im-client", true));
    /**
     * Volatile and package-private; each connect replaces it and loginOut sets it to null, so
     * threads reading it see the latest channel.
     */
    volatile Channel channel;

    private IMClient() {
    }

    private static class IMClientHolder {
        public static IMClient client = new IMClient();
    }

    public static IMClient getClient() {
        return IMClientHolder.client;
    }

    /**
     * 连接服务端，不阻塞（心跳处理器在事件循环中调用它重连）；替换已打开的连接时按断线重连处理
     */
    public synchronized void connect() {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        if (channel != null && channel.isOpen()) {
            // The flag is set before closing, so it is already true while the old channel shuts
            // down.
            parameter.setReconnect(true);
            channel.close();
        }
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                // Inbound order: split the stream into frames by varint length, then parse each
                // frame as an IMMessage.
                ch.pipeline().addLast(new ProtobufVarint32FrameDecoder());
                ch.pipeline().addLast(new ProtobufDecoder(IMMessageProtos.IMMessage.getDefaultInstance()));
                // Outbound messages pass handlers from the tail, so ProtobufEncoder serializes
                // first and this prepender then adds the varint length.
                ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender());
                ch.pipeline().addLast(new ProtobufEncoder());
                // Read idle fires after 60 seconds and write idle after 20; 0 turns off the
                // all-idle event.
                ch.pipeline().addLast(new IdleStateHandler(READER_IDLE_TIME, WRITER_IDLE_TIME, 0));
                ch.pipeline().addLast(new LoginAuthReqHandler());
                ch.pipeline().addLast(new HeartBeatReqHandler());
                ch.pipeline().addLast(new ChatReqHandler());
                ch.pipeline().addLast(new PushReqHandler());
                ch.pipeline().addLast(new AnswerReqHandler());
                ch.pipeline().addLast(new ErrorReqHandler());
            }
        });
        ChannelFuture future = bootstrap.connect(parameter.getHost(), parameter.getPort());
        // Assigned as soon as the connect attempt starts, before it completes, so sendMessage
        // targets this channel even while it is still connecting.
        channel = future.channel();
        future.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // A failed connect is only printed; no retry is made here.
                if (!future.isSuccess()) {
                    System.out.println("连接服务端失败 : " + future.cause());
                }
            }
        });
    }

    /**
     * 发送 PacketRequest 组装的消息
     */
    public void sendMessage(IMMessageProtos.IMMessage message) {
        // writeAndFlush is asynchronous and its future is not checked, so the caller does not
        // learn whether the write succeeded.
        channel.writeAndFlush(message);
    }

    /**
     * 退出登录：清除重连标志并关闭连接
     */
    public synchronized void loginOut() {
        // Cleared before closing, so the flag is already false while the channel shuts down.
        ConnectionParameter.getInstance().setReconnect(false);
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }
}
