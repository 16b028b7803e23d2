/*
 * Keys the callback registry in DefaultClientCallback; ChatExample registers a callback under
 * every constant.
 */
package com.im.client;

/**
 * 回调类型，每种类型对应一个注册的 ClientCallback
 */
public enum CallbackType {
    LOGIN_CALLBACK,
    OFFLINE_CALLBACK,
    SINGLE_CHAT_CALLBACK,
    GROUP_CHAT_CALLBACK,
    PUSH_CALLBACK,
    READ_CALLBACK,
    ANSWER_CALLBACK,
    ERROR_CALLBACK
}
