package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the host's page instance (weex is not served): it hands modules the page's context.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
