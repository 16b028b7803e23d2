/*
 * Process-wide registry mapping each CallbackType to a caller's ClientCallback. Callers register
 * through the singleton. A lookup for an unregistered type gets a shared no-op callback, so code
 * that dispatches can call process without a null check.
 */
package com.im.client.callback;

import com.im.client.CallbackType;
import com.im.client.struct.IMMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存调用方为每种回调类型注册的回调，未注册时返回不做任何处理的回调
 */
public class DefaultClientCallback {

    private static final ClientCallback NONE = new ClientCallback() {
        @Override
        public void process(IMMessage message) {
        }

        @Override
        public void resetCount() {
        }
    };

    /**
     * ConcurrentHashMap lets registration and lookup run on different threads; registering a type
     * again replaces the earlier callback, and a null type or callback throws
     * NullPointerException.
     */
    private final Map<CallbackType, ClientCallback> callbacks = new ConcurrentHashMap<CallbackType, ClientCallback>();

    private DefaultClientCallback() {
    }

    /**
     * The holder is initialised on the first getInstance call, which the JVM does once and
     * thread-safely.
     */
    private static class DefaultClientCallbackHolder {
        public static DefaultClientCallback defaultClientCallback = new DefaultClientCallback();
    }

    public static DefaultClientCallback getInstance() {
        return DefaultClientCallbackHolder.defaultClientCallback;
    }

    public void registerCallback(CallbackType type, ClientCallback callback) {
        callbacks.put(type, callback);
    }

    public ClientCallback getCallback(CallbackType type) {
        ClientCallback callback = callbacks.get(type);
        return callback == null ? NONE : callback;
    }
}
