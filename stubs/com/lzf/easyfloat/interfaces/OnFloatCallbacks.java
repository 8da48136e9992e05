package com.lzf.easyfloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for EasyFloat's float life-cycle callbacks (not served). The float manager stand-in calls
 * createdResult, show, hide and dismiss; it reproduces no dragging, so the touch ones are not called.
 */
public interface OnFloatCallbacks {
    void createdResult(boolean isCreated, String msg, View view);

    void show(View view);

    void hide(View view);

    void dismiss();

    void touchEvent(View view, MotionEvent motionEvent);

    void drag(View view, MotionEvent motionEvent);

    void dragEnd(View view);
}
