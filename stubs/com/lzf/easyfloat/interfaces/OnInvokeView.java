package com.lzf.easyfloat.interfaces;

import android.view.View;

/**
 * Stand-in for EasyFloat's layout hook (not served): called with the float's inflated view.
 */
public interface OnInvokeView {
    void invoke(View view);
}
