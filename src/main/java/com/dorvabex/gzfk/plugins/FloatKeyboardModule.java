package com.dorvabex.gzfk.plugins;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

/**
 * The module the uni-app host calls from JavaScript. show saves the config where the floating window
 * and the keyboard read it (preferences "data", key "value") and starts the floating window; events
 * come back through the callback as {code, type, msg}.
 */
public class FloatKeyboardModule extends WXModule {

    @JSMethod(uiThread = true)
    public void show(JSONObject config, JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", config.toJSONString()).apply();
        FloatKeyboard floatKeyboard = FloatKeyboard.getInstance(context, callback);
        floatKeyboard.updateContent(context);
        floatKeyboard.init();
        floatKeyboard.show();
    }

    @JSMethod(uiThread = true)
    public void login(String token) {
        FloatKeyboard.getInstance(mWXSDKInstance.getContext(), null).login(token);
    }

    @JSMethod(uiThread = true)
    public void showBig() {
        FloatKeyboard.getInstance(mWXSDKInstance.getContext(), null).showBig();
    }

    @JSMethod(uiThread = true)
    public void clearPaste() {
        FloatKeyboard.getInstance(mWXSDKInstance.getContext(), null).clearPaste();
    }

    @JSMethod(uiThread = true)
    public void close() {
        FloatKeyboard.getInstance(mWXSDKInstance.getContext(), null).close();
    }
}
