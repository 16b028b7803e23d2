/*
 * Pairs a Header with a string body; ChatExample reads the header type and the body, and prints
 * messages with toString.
 */
package com.im.client.struct;

/**
 * 消息，IMMessageProtos.IMMessage 对应的普通对象
 */
public class IMMessage {
    private Header header;
    private String body;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // header must be set before this is called, since it is dereferenced; a null body prints
        // as "null".
        return "IMMessage{type=" + header.getType() + ", from=" + header.getFrom() + ", to=" + header.getTo()
                + ", groupId=" + header.getGroupId() + ", messageId=" + header.getMessageId()
                + ", attachment=" + header.getAttachment() + ", body=" + body + "}";
    }
}
