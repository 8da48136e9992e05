/*
 * Implements the AppHookProxy hook with an empty onCreate, so application startup runs nothing
 * here.
 */
package com.dorvabex.gzfk.plugins;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class FloatProxy implements AppHookProxy {

    private static final String TAG = "####IM###";

    public  static Application application2;

    @Override
    public void onCreate(Application context) {
    }
}
