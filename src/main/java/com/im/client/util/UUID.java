/*
 * Produces message ids: a random UUID as 32 hex characters, without hyphens.
 */
package com.im.client.util;

/**
 * 消息唯一标示Id的生成
 */
public class UUID {

    private UUID() {
    }

    public static String next() {
        // Fully qualified because this class's own name shadows java.util.UUID.
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
