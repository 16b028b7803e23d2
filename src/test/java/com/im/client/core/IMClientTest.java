/*
 * Drives IMClient end to end over loopback against the IMServer in com.im.stub, covering login,
 * offline delivery, single and group chat, push, read receipts, errors, answers, heartbeats,
 * reconnect and logout. A callback registered for every CallbackType puts each delivered IMMessage
 * into a queue for that type. next() polls that queue for up to five seconds, so each test reads
 * what the client delivered, in order, per type. The other party is a Peer, a raw socket that
 * speaks varint32-delimited protobuf. Two tests point the port at a bare ServerSocket and play the
 * server side by hand. IMClient, ConnectionParameter and DefaultClientCallback are singletons
 * shared by every test, which is why logOut resets them after each one.
 */
package com.im.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.protobuf.ByteString;
import com.im.client.CallbackType;
import com.im.client.MessageType;
import com.im.client.callback.ClientCallback;
import com.im.client.callback.DefaultClientCallback;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.handler.LoginAuthReqHandler;
import com.im.client.struct.HeaderProtos;
import com.im.client.struct.IMMessage;
import com.im.client.struct.IMMessageProtos;
import com.im.client.util.PacketRequest;
import com.im.stub.IMServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the library as a caller runs it: IMClient, its pipeline and handlers, against the IM server
 * stand-in on a free loopback port. The other party is a plain socket logged in as another account.
 */
class IMClientTest {
    /**
     * Filled once in startServer with one unbounded queue per CallbackType and never re-keyed
     * afterwards. Only the queues' contents change: callback threads add to them and next() drains
     * them.
     */
    private static final Map<CallbackType, BlockingQueue<IMMessage>> received = new EnumMap<CallbackType, BlockingQueue<IMMessage>>(CallbackType.class);
    private static final Map<String, String> ATTACHMENT = Collections.singletonMap("file", "a.txt");
    private static IMServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        server = new IMServer();
        // start(0) binds a free port and returns the one actually bound. The client reads its port
        // from the ConnectionParameter singleton when it connects, so the port is stored before
        // any test runs.
        port = server.start(0);
        ConnectionParameter.getInstance().setPort(port);
        for (CallbackType type : CallbackType.values()) {
            final BlockingQueue<IMMessage> queue = new LinkedBlockingQueue<IMMessage>();
            received.put(type, queue);
            // Each callback only enqueues, and resetCount does nothing here. What a test sees is
            // therefore exactly the sequence of messages the client routed to that type.
            DefaultClientCallback.getInstance().registerCallback(type, new ClientCallback() {
                @Override
                public void process(IMMessage message) {
                    queue.add(message);
                }

                @Override
                public void resetCount() {
                }
            });
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @AfterEach
    void logOut() {
        // Runs after every test so the next test starts disconnected. The port is restored because
        // the heartbeat and reconnect tests redirect it to a bare ServerSocket. Queues are cleared
        // so that unread leftovers, such as an offline response nobody drained, cannot satisfy a
        // later test's next().
        IMClient.getClient().loginOut();
        ConnectionParameter.getInstance().setPort(port);
        for (BlockingQueue<IMMessage> queue : received.values()) {
            queue.clear();
        }
    }

    @Test
    void loginIsAcceptedAndAsksForOfflineMessages() throws Exception {
        connect("alice", "alice123");
        // The server answers a login with body "0" on a password match and "1" otherwise. After a
        // successful login the client asks for offline messages on its own, which is why an
        // OFFLINE_RESP arrives without the test sending anything.
        assertEquals("0", next(CallbackType.LOGIN_CALLBACK).getBody());
        assertEquals(MessageType.OFFLINE_RESP.value(), next(CallbackType.OFFLINE_CALLBACK).getHeader().getType());
    }

    @Test
    void refusedLoginEndsTheSession() throws Exception {
        Channel channel = connect("alice", "wrong");
        // A refused login reaches the error callback rather than the login callback. The test then
        // expects the client to close the channel within five seconds.
        IMMessage error = next(CallbackType.ERROR_CALLBACK);
        assertEquals(MessageType.LOGIN_RESP.value(), error.getHeader().getType());
        assertEquals("1", error.getBody());
        assertTrue(channel.closeFuture().await(5, TimeUnit.SECONDS));
    }

    @Test
    void offlineMessagesAreDeliveredAnsweredAndNotDeliveredAgain() throws Exception {
        // carol is not connected yet, so the server keeps bob's chat for her under its message id
        // instead of passing it on.
        try (Peer bob = Peer.login("bob")) {
            String messageId = bob.sendAs(PacketRequest.getInstance().buildChatReq("carol", "while you were away", false, null))
                    .getHeader().getMessageId();
            // bob's messages go over one connection and are handled in order. An answered
            // heartbeat therefore proves the chat was already stored before carol logs in.
            bob.sendAs(PacketRequest.getInstance().buildHeatBeatReq());
            bob.next(MessageType.HEARTBEAT_RESP);

            logIn("carol");
            // The offline body is a JSON object keyed by message id, and each entry holds the kept
            // message's fields, including its body.
            JSONObject offline = JSON.parseObject(next(CallbackType.OFFLINE_CALLBACK).getBody());
            assertEquals("while you were away", offline.getJSONObject(messageId).getString("body"));
            // carol's client must acknowledge the offline message. The server then forwards an
            // ANSWER_RESP with body ["id"] to bob as the sender, and answerFor blocks until that
            // exact body arrives.
            bob.answerFor(messageId);

            IMClient.getClient().loginOut();
            logIn("carol");
            // The acknowledgement removed the kept message on the server, so the second login's
            // offline body no longer contains the id. When nothing is kept that body is "", and
            // contains() on it is false.
            String again = next(CallbackType.OFFLINE_CALLBACK).getBody();
            assertFalse(again.contains(messageId), again);
        }
    }

    @Test
    void singleChatBothWaysWithAttachmentIsAnswered() throws Exception {
        logInAndDrain("alice");
        try (Peer bob = Peer.login("bob")) {
            IMClient.getClient().sendMessage(PacketRequest.getInstance().buildChatReq("bob", "hi bob", false, null, ATTACHMENT));
            IMMessageProtos.IMMessage atBob = bob.next(MessageType.SINGLE_CHAT_RESP);
            assertEquals("hi bob", atBob.getBody().toStringUtf8());
            assertEquals("alice", atBob.getHeader().getFrom());
            assertEquals("a.txt", atBob.getHeader().getAttachment(0).getValue().toStringUtf8());

            // sendAs stamps from as bob. The message it returns carries the generated id that
            // alice's client has to acknowledge.
            String messageId = bob.sendAs(PacketRequest.getInstance().buildChatReq("alice", "hi alice", false, null, ATTACHMENT))
                    .getHeader().getMessageId();
            IMMessage atAlice = next(CallbackType.SINGLE_CHAT_CALLBACK);
            assertEquals("hi alice", atAlice.getBody());
            assertEquals("bob", atAlice.getHeader().getFrom());
            // On the client side the protobuf attachment entries are turned back into a Map equal
            // to the one sent.
            assertEquals(ATTACHMENT, atAlice.getHeader().getAttachment());
            bob.answerFor(messageId);
        }
    }

    @Test
    void groupChatIsAnsweredButOwnMessageIsNot() throws Exception {
        logInAndDrain("alice");
        try (Peer bob = Peer.login("bob")) {
            // The server passes a group message to every member of "team", sender included, and
            // keeps it for members who are not connected.
            String messageId = bob.sendAs(PacketRequest.getInstance().buildChatReq("team", "hi team", true, null))
                    .getHeader().getMessageId();
            IMMessage fromBob = next(CallbackType.GROUP_CHAT_CALLBACK);
            assertEquals("hi team", fromBob.getBody());
            assertEquals("bob", fromBob.getHeader().getFrom());
            bob.answerFor(messageId);

            // Holds the first byte of the type of every message the client decodes from here on.
            // The recorder is added after bob's message was handled, so alice's own echo is the
            // first entry.
            final BlockingQueue<Byte> inbound = new LinkedBlockingQueue<Byte>();
            Channel channel = IMClient.getClient().channel;
            // Inserted ahead of LoginAuthReqHandler so that it sees each decoded IMMessageProtos
            // before the client's handlers act on it. fireChannelRead passes the message on
            // unchanged.
            channel.pipeline().addBefore(channel.pipeline().context(LoginAuthReqHandler.class).name(), "recorder", new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    inbound.add(((IMMessageProtos.IMMessage) msg).getHeader().getType().byteAt(0));
                    ctx.fireChannelRead(msg);
                }
            });
            IMClient.getClient().sendMessage(PacketRequest.getInstance().buildChatReq("team", "from alice", true, null));
            assertEquals("alice", next(CallbackType.GROUP_CHAT_CALLBACK).getHeader().getFrom());
            // a heartbeat answered after the own message shows that no answer to it came back first
            channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
            // Only GROUP_CHAT_RESP and then HEARTBEAT_RESP may arrive. Any ANSWER_RESP between
            // them would show that alice's client acknowledged her own message, which the server
            // reports back to her as its sender.
            assertEquals(Byte.valueOf(MessageType.GROUP_CHAT_RESP.value()), inbound.poll(5, TimeUnit.SECONDS));
            assertEquals(Byte.valueOf(MessageType.HEARTBEAT_RESP.value()), inbound.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void pushBothWaysIsAnswered() throws Exception {
        logInAndDrain("alice");
        try (Peer bob = Peer.login("bob")) {
            IMClient.getClient().sendMessage(PacketRequest.getInstance().buildPushReq("bob", "push to bob", false, null));
            // A single push from alice arrives at bob as SINGLE_PUSH_RESP.
            assertEquals("push to bob", bob.next(MessageType.SINGLE_PUSH_RESP).getBody().toStringUtf8());

            String messageId = bob.sendAs(PacketRequest.getInstance().buildPushReq("team", "push to team", true, null))
                    .getHeader().getMessageId();
            IMMessage push = next(CallbackType.PUSH_CALLBACK);
            assertEquals("push to team", push.getBody());
            // The group push reaches PUSH_CALLBACK with the header type still set to the response
            // type the server stamped, GROUP_PUSH_RESP.
            assertEquals(MessageType.GROUP_PUSH_RESP.value(), push.getHeader().getType());
            assertEquals("bob", push.getHeader().getFrom());
            bob.answerFor(messageId);
        }
    }

    @Test
    void readReceiptsBothWays() throws Exception {
        logInAndDrain("alice");
        try (Peer bob = Peer.login("bob")) {
            IMClient.getClient().sendMessage(PacketRequest.getInstance().buildReadReq("bob", "read", "m1"));
            // A read receipt carries the id of the message read in the header's messageId, here
            // "m1". The server relays it as READ_RESP.
            assertEquals("m1", bob.next(MessageType.READ_RESP).getHeader().getMessageId());

            bob.sendAs(PacketRequest.getInstance().buildReadReq("alice", "read", "m2"));
            IMMessage read = next(CallbackType.READ_CALLBACK);
            assertEquals("m2", read.getHeader().getMessageId());
            assertEquals("bob", read.getHeader().getFrom());
        }
    }

    @Test
    void serverErrorReachesErrorCallback() throws Exception {
        logInAndDrain("alice");
        // "nobody" is not a known account, so the server sends ERROR_RESP back to alice with the
        // reason as the body, and nothing is passed on.
        IMClient.getClient().sendMessage(PacketRequest.getInstance().buildChatReq("nobody", "hello", false, null));
        IMMessage error = next(CallbackType.ERROR_CALLBACK);
        assertEquals(MessageType.ERROR_RESP.value(), error.getHeader().getType());
        assertEquals("unknown account: nobody", error.getBody());
    }

    @Test
    void answerFromServerIsShown() throws Exception {
        logInAndDrain("alice");
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        PrintStream out = System.out;
        // Wraps the real System.out with autoflush. Only println(String) is overridden, so only
        // lines printed through that overload are captured. Every captured line is still echoed to
        // the original stream.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                lines.add(line);
                super.println(line);
            }
        });
        try (Peer bob = Peer.login("bob")) {
            IMClient.getClient().sendMessage(PacketRequest.getInstance().buildChatReq("bob", "answer me", false, "m3"));
            IMMessageProtos.IMMessage chat = bob.next(MessageType.SINGLE_CHAT_RESP);
            // bob rebuilds the chat he received into an ANSWER_RESP whose body is ["m3"]. The
            // server looks up m3's sender, alice, and forwards the answer to her, where the client
            // prints it.
            bob.send(chat.toBuilder().setHeader(chat.getHeader().toBuilder().setFrom("bob").setType(type(MessageType.ANSWER_RESP)))
                    .setBody(ByteString.copyFromUtf8("[\"m3\"]")).build());
            String line;
            // The server's own println lines go through the same stream, so the loop skips any
            // line until the expected one appears. If five seconds pass without a line, the test
            // fails.
            do {
                line = lines.poll(5, TimeUnit.SECONDS);
                assertNotNull(line, "answer not shown");
            } while (!line.equals("获取 answer msg:[\"m3\"]"));
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests writing into
            // the capturing stream.
            System.setOut(out);
        }
    }

    @Test
    void heartbeatOnWriterIdleIsAnsweredAndReachesAnswerCallback() throws Exception {
        // The bare socket takes the port before connect, so here the test itself plays the server.
        ServerSocket fakeServer = fakeServer();
        try {
            connect("alice", "alice123");
            // The empty account is harmless because this Peer only uses send and next, never
            // sendAs.
            Peer server = new Peer(fakeServer.accept(), "");
            // Reproduces the login exchange the client expects: it sends LOGIN_REQ, receives
            // LOGIN_RESP "0", and then asks for offline messages.
            server.next(MessageType.LOGIN_REQ);
            server.send(message(MessageType.LOGIN_RESP, "0"));
            server.next(MessageType.OFFLINE_REQ);

            // A writer-idle event makes the client send HEARTBEAT_REQ.
            IMClient.getClient().channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
            server.next(MessageType.HEARTBEAT_REQ);
            server.send(message(MessageType.HEARTBEAT_RESP, ""));
            // Once the HEARTBEAT_RESP is answered, the client sends an ANSWER_REQ from alice and
            // also hands the heartbeat response to ANSWER_CALLBACK.
            assertEquals("alice", server.next(MessageType.ANSWER_REQ).getHeader().getFrom());
            assertEquals(MessageType.HEARTBEAT_RESP.value(), next(CallbackType.ANSWER_CALLBACK).getHeader().getType());
        } finally {
            fakeServer.close();
        }
    }

    @Test
    void missedServerHeartbeatsReconnect() throws Exception {
        logInAndDrain("alice");
        Channel first = IMClient.getClient().channel;
        // Redirected before the idle events, so that when a reconnect finally happens it reaches
        // this socket and not the real server.
        ServerSocket fakeServer = fakeServer();
        try {
            // The test relies on three reader-idle events in a row being tolerated and a fourth
            // causing a reconnect. The heartbeat answered at 273 and 274 must reset that count, or
            // the single event at 275 would be the fourth.
            for (int i = 0; i < 3; i++) {
                first.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
            }
            first.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
            next(CallbackType.ANSWER_CALLBACK);
            first.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
            // Events fired from this thread run as tasks on the channel's event loop. Waiting for
            // an empty task queued after them means all of them have been handled before the
            // channel is compared.
            assertTrue(first.eventLoop().submit(new Runnable() {
                @Override
                public void run() {
                }
            }).await(5, TimeUnit.SECONDS));
            assertSame(first, IMClient.getClient().channel, "a heartbeat that arrived did not start the count again");
            // Together with the event at 275 this makes four in a row since the reset, which
            // triggers the reconnect.
            for (int i = 0; i < 3; i++) {
                first.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);
            }
            Peer server = new Peer(fakeServer.accept(), "");
            // The reconnect request carries the credentials stored at login.
            IMMessageProtos.IMMessage reconnect = server.next(MessageType.RECONNECT_REQ);
            assertEquals("alice", reconnect.getHeader().getFrom());
            assertEquals("alice123", reconnect.getHeader().getPassword());
            // The first channel is expected to close once the client has reconnected.
            assertTrue(first.closeFuture().await(5, TimeUnit.SECONDS));
            // The server's LOGIN_RESP to the reconnect reaches LOGIN_CALLBACK in the same way as
            // an ordinary login.
            server.send(message(MessageType.LOGIN_RESP, "0"));
            assertEquals("0", next(CallbackType.LOGIN_CALLBACK).getBody());
        } finally {
            fakeServer.close();
        }
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        logInAndDrain("alice");
        Channel channel = IMClient.getClient().channel;
        IMClient.getClient().sendMessage(PacketRequest.getInstance().buildLoginOutReq());
        assertEquals(MessageType.LOGIN_OUT.value(), next(CallbackType.LOGIN_CALLBACK).getHeader().getType());
        assertTrue(channel.closeFuture().await(5, TimeUnit.SECONDS));
    }

    /**
     * Credentials go into the shared ConnectionParameter that connect() reads. The returned
     * channel field lets tests wait for the channel to close.
     */
    private static Channel connect(String account, String password) {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        parameter.setFrom(account);
        parameter.setPassword(password);
        IMClient.getClient().connect();
        return IMClient.getClient().channel;
    }

    private static void logIn(String account) throws InterruptedException {
        // Assumes that each test account's password is its name followed by 123.
        connect(account, account + "123");
        assertEquals("0", next(CallbackType.LOGIN_CALLBACK).getBody());
    }

    private static void logInAndDrain(String account) throws InterruptedException {
        logIn(account);
        // Consumes the offline response that follows every login, so a test's later next() calls
        // see only its own traffic.
        next(CallbackType.OFFLINE_CALLBACK);
    }

    private static IMMessage next(CallbackType type) throws InterruptedException {
        // A null poll result means five seconds passed without a delivery, and the assertion names
        // the callback type that stayed empty.
        IMMessage message = received.get(type).poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "nothing reached " + type);
        return message;
    }

    private static ServerSocket fakeServer() throws IOException {
        // Listens on localhost with a backlog of one. The five-second accept timeout makes a
        // missing connection fail the test instead of hanging it.
        ServerSocket fakeServer = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        fakeServer.setSoTimeout(5000);
        ConnectionParameter.getInstance().setPort(fakeServer.getLocalPort());
        return fakeServer;
    }

    private static ByteString type(MessageType type) {
        // The message type travels as a one-byte ByteString, and every reader takes byteAt(0).
        return ByteString.copyFrom(new byte[]{type.value()});
    }

    private static IMMessageProtos.IMMessage message(MessageType type, String body) {
        return IMMessageProtos.IMMessage.newBuilder().setHeader(HeaderProtos.Header.newBuilder().setType(type(type)))
                .setBody(ByteString.copyFromUtf8(body)).build();
    }

    /**
     * The other party: a plain socket writing and reading varint32-framed IMMessages, every read bounded.
     */
    private static class Peer implements AutoCloseable {
        private final Socket socket;
        private final String account;

        Peer(Socket socket, String account) throws IOException {
            this.socket = socket;
            this.account = account;
            // Every read on this socket times out after five seconds, so a message that never
            // arrives fails the test instead of blocking it.
            socket.setSoTimeout(5000);
        }

        static Peer login(String account) throws IOException {
            Peer peer = new Peer(new Socket("localhost", port), account);
            peer.send(PacketRequest.getInstance().buildLoginReq(account, account + "123"));
            // Skips any other traffic until the LOGIN_RESP, which must be "0" for the login to
            // count.
            assertEquals("0", peer.next(MessageType.LOGIN_RESP).getBody().toStringUtf8());
            return peer;
        }

        void send(IMMessageProtos.IMMessage message) throws IOException {
            message.writeDelimitedTo(socket.getOutputStream());
        }

        IMMessageProtos.IMMessage sendAs(IMMessageProtos.IMMessage built) throws IOException {
            // PacketRequest builders take from from ConnectionParameter, which holds the client's
            // account. The copy replaces it with this peer's account so that recipients see the
            // right sender.
            IMMessageProtos.IMMessage message = built.toBuilder().setHeader(built.getHeader().toBuilder().setFrom(account)).build();
            send(message);
            return message;
        }

        IMMessageProtos.IMMessage next(MessageType type) throws IOException {
            while (true) {
                // At end of stream this returns null, and a read timeout throws instead.
                IMMessageProtos.IMMessage message = IMMessageProtos.IMMessage.parseDelimitedFrom(socket.getInputStream());
                assertNotNull(message, "connection closed before " + type);
                // Messages of any other type are read and dropped, so they are no longer available
                // to a later next().
                if (message.getHeader().getType().byteAt(0) == type.value()) {
                    return message;
                }
            }
        }

        void answerFor(String messageId) throws IOException {
            // The server sends one ANSWER_RESP per acknowledged id with body ["id"], so this loop
            // skips answers for other ids.
            while (!next(MessageType.ANSWER_RESP).getBody().toStringUtf8().equals("[\"" + messageId + "\"]")) {
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
