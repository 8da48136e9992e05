/*
 * Replaces InputMethodManager's picker call with a static counter that tests reset and read.
 */
package com.dorvabex.gzfk.plugins;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** Counts the input-method pickers asked for; Robolectric records none. */
@Implements(InputMethodManager.class)
public class PickerShadow extends ShadowInputMethodManager {
    /**
     * Static, so it is shared by every instance and test; tests set it to 0 first.
     */
    public static int shown;

    @Implementation
    protected void showInputMethodPicker() {
        shown++;
    }
}
