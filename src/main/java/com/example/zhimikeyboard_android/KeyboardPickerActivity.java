/*
 * Opens the system input-method picker as soon as the activity is created, so that launching it
 * lets the user switch keyboards. The other lifecycle callbacks only log under the same tag.
 */
package com.example.zhimikeyboard_android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

public class KeyboardPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KeyboardPickerActivity", "onCreate");

        // Nothing calls setContentView, so the system picker dialog is the only visible UI.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("KeyboardPickerActivity", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("KeyboardPickerActivity", "onPause");
    }

    @Override
    protected void onDestroy() {
        Log.d("KeyboardPickerActivity", "onDestroy");
        super.onDestroy();
    }
}
