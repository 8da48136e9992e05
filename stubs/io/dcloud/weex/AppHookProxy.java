package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the uni-app host's application hook (the host is not served): the host calls
 * onCreate of each registered proxy when its Application starts.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
