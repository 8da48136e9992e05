/*
 * Adds no behaviour to LinearLayout; its three constructors chain down to the three-argument super
 * call so the view can be inflated from XML or built in code.
 */
package com.dorvabex.gzfk.plugins;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class DefaultPageView extends LinearLayout {

    public DefaultPageView(Context context) {
        this(context, null);
    }

    public DefaultPageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultPageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
