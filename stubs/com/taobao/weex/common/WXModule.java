package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Stand-in for the host's module base (weex is not served): the host sets mWXSDKInstance before
 * JavaScript calls the module's methods.
 */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
