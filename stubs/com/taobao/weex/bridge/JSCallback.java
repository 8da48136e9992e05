package com.taobao.weex.bridge;

/**
 * Stand-in for the host's JavaScript callback (weex is not served): invoke answers once,
 * invokeAndKeepAlive answers and keeps the callback for later answers.
 */
public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
