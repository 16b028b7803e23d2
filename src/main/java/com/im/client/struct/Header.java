/*
 * Mutable plain-object form of a message header, read and written through getters and setters with
 * no validation or synchronization. Unset fields keep Java defaults: null for the strings and
 * attachment, 0 for the numbers. IMMessage.toString prints the type, addresses, group id, message
 * id and attachment.
 */
package com.im.client.struct;

import java.util.Map;

/**
 * 消息头，HeaderProtos.Header 对应的普通对象
 */
public class Header {
    // crc铭码
    private int crcCode;
    // 消息类型
    private byte type;
    // 发送方终端标示
    private String from;
    // 接收方终端标示
    private String to;
    // 群组标示
    private String groupId;
    // 附件
    private Map<String, String> attachment;
    // 终端登录时的密码
    private String password;
    // 消息优先级
    private byte priority;
    // 消息Uuid
    private String messageId;
    // socket通道类型
    private int socketType;
    // 消息媒介类型
    private int mediaType;
    // 消息创建时间
    private long createTime;

    public int getCrcCode() {
        return crcCode;
    }

    public void setCrcCode(int crcCode) {
        this.crcCode = crcCode;
    }

    /**
     * Raw byte code; compare it with MessageType.value(), as ChatExample does.
     */
    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns the same map reference given to setAttachment, so changes made through either are
     * shared.
     */
    public Map<String, String> getAttachment() {
        return attachment;
    }

    public void setAttachment(Map<String, String> attachment) {
        this.attachment = attachment;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stored as a byte, so priority ranges from -128 to 127.
     */
    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public int getSocketType() {
        return socketType;
    }

    public void setSocketType(int socketType) {
        this.socketType = socketType;
    }

    /**
     * A plain int; MediaType.value() gives the code for TEXT.
     */
    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
