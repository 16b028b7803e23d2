/*
 * Runs the client end to end. The main thread does the work while library threads deliver server
 * messages through callbacks. One callback per CallbackType prints each message and hands login
 * responses and logout notices to a blocking queue, which the main thread polls to wait for login
 * and logout. Parameters and callbacks are set up before connect. The sleep after sending keeps
 * the process alive, since the client's own threads are daemon threads, so replies can still
 * arrive.
 */
package com.im.example;

import com.im.client.CallbackType;
import com.im.client.MessageType;
import com.im.client.callback.ClientCallback;
import com.im.client.callback.DefaultClientCallback;
import com.im.client.compoment.ConnectionParameter;
import com.im.client.core.IMClient;
import com.im.client.struct.IMMessage;
import com.im.client.util.PacketRequest;
import com.im.client.util.UUID;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A short caller of the library: logs in, prints everything the server sends, and, given a recipient,
 * sends it a single chat with an attachment, a push and a read receipt, and a group chat to the group
 * "team"; then logs out.
 * Arguments: account password [recipient [text]]
 */
public class ChatExample {
    //有接收方时等待应答的秒数，没有时等待别人发来消息的秒数
    private static final int SENDER_WAIT_SECONDS = 3;
    private static final int LISTENER_WAIT_SECONDS = 30;

    public static void main(String[] args) throws Exception {
        ConnectionParameter parameter = ConnectionParameter.getInstance();
        // At least two arguments are required, because args[0] and args[1] are read without a
        // length check.
        parameter.setFrom(args[0]);
        parameter.setPassword(args[1]);
        parameter.setSocketType(1);

        //登录结果、登录失败和退出的消息
        final BlockingQueue<IMMessage> logins = new LinkedBlockingQueue<IMMessage>();
        // Every CallbackType gets the same kind of callback, so a message is printed and possibly
        // queued whichever type the client dispatches it under.
        for (final CallbackType type : CallbackType.values()) {
            DefaultClientCallback.getInstance().registerCallback(type, new ClientCallback() {
                @Override
                public void process(IMMessage message) {
                    System.out.println(type + " : " + message);
                    byte messageType = message.getHeader().getType();
                    // Queuing depends on the header's raw type byte, not on the callback type, and
                    // that byte is compared with MessageType.value().
                    if (messageType == MessageType.LOGIN_RESP.value() || messageType == MessageType.LOGIN_OUT.value()) {
                        // The queue is a LinkedBlockingQueue with no capacity given, so offer does
                        // not block the callback's thread, and the main thread takes the message
                        // with poll.
                        logins.offer(message);
                    }
                }

                @Override
                public void resetCount() {
                }
            });
        }

        IMClient client = IMClient.getClient();
        client.connect();
        // Waits up to 10 seconds; poll returns null on timeout.
        IMMessage login = logins.poll(10, TimeUnit.SECONDS);
        // Login counts as successful only when the body is exactly "0". The literal comes first in
        // the equals call, so a null body just fails the check.
        if (login == null || !"0".equals(login.getBody())) {
            System.out.println("not logged in");
            return;
        }
        if (args.length > 2) {
            String to = args[2];
            // Example: arguments a p b send "hello"; arguments a p b hi send "hi", and the group
            // chat then carries "to the group: hi".
            String text = args.length > 3 ? args[3] : "hello";
            Map<String, String> attachment = new HashMap<String, String>();
            attachment.put("file", "note.txt");
            client.sendMessage(PacketRequest.getInstance().buildChatReq(to, text, false, null, attachment));
            client.sendMessage(PacketRequest.getInstance().buildPushReq(to, "push: " + text, false, null));
            client.sendMessage(PacketRequest.getInstance().buildReadReq(to, "read", UUID.next()));
            client.sendMessage(PacketRequest.getInstance().buildChatReq("team", "to the group: " + text, true, null));
        }
        // With a recipient the program waits 3 seconds (3000 ms) for replies; without one it waits
        // 30 seconds (30000 ms) for messages from others.
        Thread.sleep(TimeUnit.SECONDS.toMillis(args.length > 2 ? SENDER_WAIT_SECONDS : LISTENER_WAIT_SECONDS));
        client.sendMessage(PacketRequest.getInstance().buildLoginOutReq());
        // Waits for the next queued login or logout message after the logout request.
        if (logins.poll(10, TimeUnit.SECONDS) == null) {
            System.out.println("no answer to logout");
        }
    }
}
