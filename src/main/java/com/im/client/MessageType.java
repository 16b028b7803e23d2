/*
 * Message kinds with the byte codes carried in Header.type; value() is compared against the header
 * byte, as ChatExample does for LOGIN_RESP and LOGIN_OUT. Codes run 1 to 21 in declaration order,
 * but each is given explicitly, so reordering constants leaves the codes unchanged.
 */
package com.im.client;

/**
 * 消息类型，以一个字节在消息头中传输
 */
public enum MessageType {
    LOGIN_REQ((byte) 1),
    LOGIN_RESP((byte) 2),
    RECONNECT_REQ((byte) 3),
    OFFLINE_REQ((byte) 4),
    OFFLINE_RESP((byte) 5),
    LOGIN_OUT((byte) 6),
    HEARTBEAT_REQ((byte) 7),
    HEARTBEAT_RESP((byte) 8),
    ANSWER_REQ((byte) 9),
    ANSWER_RESP((byte) 10),
    SINGLE_CHAT_REQ((byte) 11),
    SINGLE_CHAT_RESP((byte) 12),
    GROUP_CHAT_REQ((byte) 13),
    GROUP_CHAT_RESP((byte) 14),
    SINGLE_PUSH_REQ((byte) 15),
    SINGLE_PUSH_RESP((byte) 16),
    GROUP_PUSH_REQ((byte) 17),
    GROUP_PUSH_RESP((byte) 18),
    READ_REQ((byte) 19),
    READ_RESP((byte) 20),
    ERROR_RESP((byte) 21);

    private final byte value;

    MessageType(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}
