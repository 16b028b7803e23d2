package com.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.im.client.MessageType;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessageProtos;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufEncoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.util.AttributeKey;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the real IM server, which can't be had here: a small working server on loopback that
 * logs in the accounts of accounts.properties, passes chat, push and read messages on to their
 * recipients (keeping them for recipients who are not connected), answers offline requests,
 * acknowledgements, heartbeats and logout, and reports errors, as the library's messages need.
 */
public class IMServer {
    private static final AttributeKey<String> ACCOUNT = AttributeKey.valueOf("account");

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, List<String>> groups = new HashMap<String, List<String>>();
    private final Map<String, Channel> online = new HashMap<String, Channel>();
    //接收方未连接时保存的消息: 账号 -> (消息Id -> 消息)
    private final Map<String, Map<String, IMMessageProtos.IMMessage>> kept = new HashMap<String, Map<String, IMMessageProtos.IMMessage>>();
    //消息Id -> 发送方账号，应答转发给发送方
    private final Map<String, String> senders = new HashMap<String, String>();
    private final EventLoopGroup group = new NioEventLoopGroup();
    private Channel serverChannel;

    public IMServer() throws Exception {
        Properties properties = new Properties();
        InputStream in = IMServer.class.getResourceAsStream("accounts.properties");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                passwords.put(key.substring("account.".length()), properties.getProperty(key));
            } else if (key.startsWith("group.")) {
                groups.put(key.substring("group.".length()), Arrays.asList(properties.getProperty(key).split(",")));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : ConnectionParameter.getInstance().getPort();
        IMServer server = new IMServer();
        System.out.println("IM server stand-in listening on localhost:" + server.start(port));
        server.serverChannel.closeFuture().sync();
    }

    /**
     * 在本机回环地址上监听，port 为 0 时取一个空闲端口；返回监听的端口
     */
    public int start(int port) throws InterruptedException {
        ServerBootstrap bootstrap = new ServerBootstrap();
        bootstrap.group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new ProtobufVarint32FrameDecoder());
                ch.pipeline().addLast(new ProtobufDecoder(IMMessageProtos.IMMessage.getDefaultInstance()));
                ch.pipeline().addLast(new ProtobufVarint32LengthFieldPrepender());
                ch.pipeline().addLast(new ProtobufEncoder());
                ch.pipeline().addLast(new SimpleChannelInboundHandler<IMMessageProtos.IMMessage>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, IMMessageProtos.IMMessage msg) throws Exception {
                        handle(ctx.channel(), msg);
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        unbind(ctx.channel());
                    }
                });
            }
        });
        serverChannel = bootstrap.bind(new InetSocketAddress("localhost", port)).sync().channel();
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    private synchronized void handle(Channel channel, IMMessageProtos.IMMessage msg) {
        HeaderProtos.Header header = msg.getHeader();
        byte type = header.getType().byteAt(0);
        String account = channel.attr(ACCOUNT).get();
        System.out.println("IM server: type " + type + " from " + (account == null ? header.getFrom() : account));
        if (type == MessageType.LOGIN_REQ.value() || type == MessageType.RECONNECT_REQ.value()) {
            String password = passwords.get(header.getFrom());
            if (password != null && password.equals(header.getPassword())) {
                channel.attr(ACCOUNT).set(header.getFrom());
                online.put(header.getFrom(), channel);
                channel.writeAndFlush(message(MessageType.LOGIN_RESP, "", header.getFrom(), "", "0"));
            } else {
                channel.writeAndFlush(message(MessageType.LOGIN_RESP, "", header.getFrom(), "", "1"));
            }
        } else if (account == null) {
            channel.writeAndFlush(message(MessageType.ERROR_RESP, "", header.getFrom(), header.getMessageId(), "not logged in"));
        } else if (type == MessageType.SINGLE_CHAT_REQ.value()) {
            pass(channel, account, msg, MessageType.SINGLE_CHAT_RESP, false);
        } else if (type == MessageType.GROUP_CHAT_REQ.value()) {
            pass(channel, account, msg, MessageType.GROUP_CHAT_RESP, true);
        } else if (type == MessageType.SINGLE_PUSH_REQ.value()) {
            pass(channel, account, msg, MessageType.SINGLE_PUSH_RESP, false);
        } else if (type == MessageType.GROUP_PUSH_REQ.value()) {
            pass(channel, account, msg, MessageType.GROUP_PUSH_RESP, true);
        } else if (type == MessageType.READ_REQ.value()) {
            pass(channel, account, msg, MessageType.READ_RESP, false);
        } else if (type == MessageType.OFFLINE_REQ.value()) {
            JSONObject offline = new JSONObject();
            for (IMMessageProtos.IMMessage message : keptFor(account).values()) {
                JSONObject item = new JSONObject();
                item.put("type", message.getHeader().getType().byteAt(0));
                item.put("from", message.getHeader().getFrom());
                item.put("to", message.getHeader().getTo());
                item.put("groupId", message.getHeader().getGroupId());
                item.put("mediaType", message.getHeader().getMediaType());
                item.put("body", message.getBody().toStringUtf8());
                offline.put(message.getHeader().getMessageId(), item);
            }
            channel.writeAndFlush(message(MessageType.OFFLINE_RESP, "", account, "", offline.isEmpty() ? "" : offline.toJSONString()));
        } else if (type == MessageType.ANSWER_RESP.value()) {
            String body = msg.getBody().toStringUtf8();
            List<String> messageIds = body.isEmpty() ? Collections.singletonList(header.getMessageId()) : JSON.parseArray(body, String.class);
            for (String messageId : messageIds) {
                keptFor(account).remove(messageId);
                String senderAccount = senders.get(messageId);
                Channel sender = online.get(senderAccount);
                if (sender != null) {
                    JSONArray answered = new JSONArray();
                    answered.add(messageId);
                    sender.writeAndFlush(message(MessageType.ANSWER_RESP, account, senderAccount, messageId, answered.toJSONString()));
                }
            }
        } else if (type == MessageType.HEARTBEAT_REQ.value()) {
            channel.writeAndFlush(message(MessageType.HEARTBEAT_RESP, "", account, "", ""));
        } else if (type == MessageType.LOGIN_OUT.value()) {
            unbind(channel);
            channel.writeAndFlush(message(MessageType.LOGIN_OUT, "", account, "", ""));
        }
    }

    /**
     * 把请求以应答类型转发给接收方（群消息转发给群内每个成员，包括发送方），未连接的接收方保存消息
     */
    private void pass(Channel channel, String account, IMMessageProtos.IMMessage msg, MessageType respType, boolean toGroup) {
        HeaderProtos.Header header = msg.getHeader();
        List<String> recipients = toGroup ? groups.get(header.getGroupId())
                : passwords.containsKey(header.getTo()) ? Collections.singletonList(header.getTo()) : null;
        if (recipients == null) {
            String reason = toGroup ? "unknown group: " + header.getGroupId() : "unknown account: " + header.getTo();
            channel.writeAndFlush(message(MessageType.ERROR_RESP, "", account, header.getMessageId(), reason));
            return;
        }
        IMMessageProtos.IMMessage out = msg.toBuilder().setHeader(header.toBuilder().setType(type(respType))).build();
        senders.put(header.getMessageId(), account);
        for (String recipient : recipients) {
            Channel target = online.get(recipient);
            if (target != null) {
                target.writeAndFlush(out);
            } else {
                keptFor(recipient).put(header.getMessageId(), out);
            }
        }
    }

    private Map<String, IMMessageProtos.IMMessage> keptFor(String account) {
        Map<String, IMMessageProtos.IMMessage> messages = kept.get(account);
        if (messages == null) {
            messages = new LinkedHashMap<String, IMMessageProtos.IMMessage>();
            kept.put(account, messages);
        }
        return messages;
    }

    private synchronized void unbind(Channel channel) {
        String account = channel.attr(ACCOUNT).getAndSet(null);
        if (account != null) {
            online.remove(account, channel);
        }
    }

    private static ByteString type(MessageType type) {
        return ByteString.copyFrom(new byte[]{type.value()});
    }

    private static IMMessageProtos.IMMessage message(MessageType type, String from, String to, String messageId, String body) {
        HeaderProtos.Header header = HeaderProtos.Header.newBuilder().setType(type(type)).setFrom(from).setTo(to)
                .setMessageId(messageId).setCreateTime(System.currentTimeMillis()).build();
        return IMMessageProtos.IMMessage.newBuilder().setHeader(header).setBody(ByteString.copyFromUtf8(body)).build();
    }
}
