/*
 * A map-backed overlay manager over WindowManager. This stub ignores the builder's animator, show
 * pattern, side pattern, layout-changed gravity, edit-text and drag settings, so every float
 * appears without animation, cannot be dragged and never snaps to a side; EasyFloat applies these
 * settings. A builder whose tag is already in use reports createdResult(false, …) and adds no
 * window.
 */
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EasyFloat library (not served): a small float manager over WindowManager
 * overlays. Each float is one TYPE_APPLICATION_OVERLAY window on the application's WindowManager,
 * named by its tag; a second float with a tag in use is not created. Floats start not focusable:
 * update makes one focusable (it can then take input and read the clipboard), update2 makes it not
 * focusable again, updateFloat lays it out anew after its content changed. Animations, side
 * snapping, show patterns and dragging are not reproduced.
 */
public class EasyFloat {

    private static final Map<String, FloatWindow> floats = new HashMap<>();

    private static class FloatWindow {
        WindowManager windowManager;
        View view;
        WindowManager.LayoutParams params;
        OnFloatCallbacks callbacks;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static View getFloatView(String tag) {
        FloatWindow window = floats.get(tag);
        return window == null ? null : window.view;
    }

    public static void show(String tag) {
        FloatWindow window = floats.get(tag);
        if (window == null) return;
        window.view.setVisibility(View.VISIBLE);
        if (window.callbacks != null) window.callbacks.show(window.view);
    }

    public static void hide(String tag) {
        FloatWindow window = floats.get(tag);
        if (window == null) return;
        window.view.setVisibility(View.GONE);
        if (window.callbacks != null) window.callbacks.hide(window.view);
    }

    public static void dismiss(String tag) {
        FloatWindow window = floats.remove(tag);
        if (window == null) return;
        window.windowManager.removeView(window.view);
        if (window.callbacks != null) window.callbacks.dismiss();
    }

    public static void updateFloat(String tag) {
        FloatWindow window = floats.get(tag);
        if (window != null) window.windowManager.updateViewLayout(window.view, window.params);
    }

    public static void update(String tag) {
        setFocusable(tag, true);
    }

    public static void update2(String tag) {
        setFocusable(tag, false);
    }

    private static void setFocusable(String tag, boolean focusable) {
        FloatWindow window = floats.get(tag);
        if (window == null) return;
        if (focusable) {
            window.params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            window.params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        window.windowManager.updateViewLayout(window.view, window.params);
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;
        private boolean widthMatchParent;
        private boolean heightMatchParent;
        private int gravity = Gravity.TOP | Gravity.START;
        private int x;
        private int y;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder setMatchParent(boolean width, boolean height) {
            widthMatchParent = width;
            heightMatchParent = height;
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = Gravity.TOP | gravity;
            x = offsetX;
            y = offsetY;
            return this;
        }

        public Builder setLocation(int x, int y) {
            gravity = Gravity.TOP | Gravity.START;
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setLayoutChangedGravity(int gravity) {
            return this;
        }

        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        public void show() {
            if (floats.containsKey(tag)) {
                if (callbacks != null) callbacks.createdResult(false, "tag " + tag + " is in use", null);
                return;
            }
            FloatWindow window = new FloatWindow();
            window.windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            window.view = LayoutInflater.from(context).inflate(layoutId, null);
            window.callbacks = callbacks;
            window.params = new WindowManager.LayoutParams(
                    widthMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    heightMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            window.params.gravity = gravity;
            window.params.x = x;
            window.params.y = y;
            if (invokeView != null) invokeView.invoke(window.view);
            window.windowManager.addView(window.view, window.params);
            floats.put(tag, window);
            if (callbacks != null) callbacks.createdResult(true, null, window.view);
        }
    }
}
