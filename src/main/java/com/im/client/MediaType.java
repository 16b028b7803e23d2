/*
 * Media kinds with integer codes; TEXT, code 1, is the only one.
 */
package com.im.client;

/**
 * 消息媒介类型
 */
public enum MediaType {
    TEXT(1);

    private final int value;

    MediaType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
