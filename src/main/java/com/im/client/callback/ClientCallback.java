/*
 * Receiver for server messages, registered per CallbackType in DefaultClientCallback.
 */
package com.im.client.callback;

import com.im.client.struct.IMMessage;

/**
 * 调用方实现的回调接口，处理服务端发来的消息
 */
public interface ClientCallback {

    void process(IMMessage message);

    void resetCount();
}
