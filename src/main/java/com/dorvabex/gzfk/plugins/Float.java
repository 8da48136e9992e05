/*
 * Runs a singleton floating window through EasyFloat. getInstance stores the static context, and
 * show() must come after it. show() registers a receiver for input-method changes and inflates
 * float_custom, whose four buttons work as follows: one toggles the button bar, one opens the
 * keyboard picker and polls the input method, one hides the float and launches screen capture, and
 * one reads the clipboard and sends it back through ClipBoardUtil. toastX draws its own
 * short-lived float under a second tag as an on-screen toast. The context, task_handler, runnable
 * and run_num are shared between the click handlers and the receivers.
 */
package com.dorvabex.gzfk.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;

import org.jetbrains.annotations.NotNull;

public class Float {

    /**
     * Tag that every EasyFloat call here uses to address the main float window.
     */
    public static final String TAG = "xiaoai_float";

    private static Float instance;

    /**
     * Static, so getScreenHeight and getContent can use it without an instance; it is null until
     * getInstance runs.
     */
    public static Context mContext;

    /**
     * Replaced on each change_input tap; the input-method receiver removes the poll from whichever
     * handler is current.
     */
    public Handler task_handler = new Handler();

    /** toastX posts and removes cancelToast on this one handler, so a new toast drops the old one's. */
    private Handler toastHandler = new Handler();

    /**
     * Counts the input-method polls; it is reset to 0 on each change_input tap and on each
     * input-method change.
     */
    public int run_num = 0;



    /**
     * Stops the picker poll early: when the input method changes it calls update2 at once and
     * removes the pending poll, so the poll does not repeat the call.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("action", action);
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                EasyFloat.update2(TAG);
                task_handler.removeCallbacks(runnable);
                run_num = 0;
            }
        }
    }

    /**
     * Capture-stopped receiver; the jietu_fenxi handler keeps at most one registered at a time.
     */
    private BroadcastReceiver receiver;

    private InputMethodChangeReceiver mReceiver;

    private Float() {
    }

    /**
     * The context is stored only when the instance is first created; later calls ignore their
     * argument, so use updateContent to replace it.
     */
    public static Float getInstance (Context context) {
        if (instance == null) {
            instance = new Float();
            mContext = context;
        }
        return instance;
    }

    public void updateContent (Context context) {
        // A null argument keeps the previous context.
        if (context != null) {
            mContext = context;
        }
    }

    public void show () {
        mReceiver = new InputMethodChangeReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        // Registered on the application context so that it outlives whichever Activity was passed
        // in.
        mContext.getApplicationContext().registerReceiver(mReceiver, filter);

        // ALL_TIME keeps the float visible both inside and outside the app, and hasEditText(true)
        // lets EasyFloat handle input fields inside the layout.
        EasyFloat.with(mContext)
            .setTag(TAG)
            .setAnimator(new DefaultAnimator())
            .setShowPattern(ShowPattern.ALL_TIME)
            .setSidePattern(SidePattern.RESULT_SIDE)
            .hasEditText(true)
            .registerCallbacks(new OnFloatCallbacks() {
                // Every callback only logs, so these have no effect on the float's behaviour.
                @Override
                public void createdResult(boolean b, String msg, View view) {
                    Log.e("registerCallbacks", "createdResult");
                }

                @Override
                public void show(@NotNull View view) {
                    Log.e("registerCallbacks", "show");
                }

                @Override
                public void hide(@NotNull View view) {
                    Log.e("registerCallbacks", "hide");
                }

                @Override
                public void dismiss() {
                    Log.e("registerCallbacks", "dismiss");
                }

                @Override
                public void touchEvent(@NotNull View view, @NotNull MotionEvent motionEvent) {
                    Log.e("registerCallbacks", "touchEvent");
                }

                @Override
                public void drag(@NotNull View view, @NotNull MotionEvent motionEvent) {
                    Log.e("registerCallbacks", "motionEvent");
                }

                @Override
                public void dragEnd(@NotNull View view) {
                    Log.e("registerCallbacks", "dragEnd");
                }
            })
            .setLayout(R.layout.float_custom, view -> {
                // One handler for each inflated layout; all four click listeners post their
                // delayed steps to it.
                Handler handler = new Handler();

                // These checks only log which ids are missing; setup continues, and the
                // findViewById calls below still use the results.
                if (view.findViewById(R.id.float_icon) == null) {
                    Log.e("", "float_icon is null");
                }
                if (view.findViewById(R.id.change_bar) == null) {
                    Log.e("", "change_bar is null");
                }
                if (view.findViewById(R.id.change_input) == null) {
                    Log.e("", "change_input is null");
                }
                if (view.findViewById(R.id.jietu_fenxi) == null) {
                    Log.e("", "jietu_fenxi is null");
                }
                if (view.findViewById(R.id.change_search) == null) {
                    Log.e("", "change_search is null");
                }

                // Toggles the bar, then calls updateFloat 30 ms later so the visibility change has
                // reached layout before the window is updated.
                view.findViewById(R.id.float_icon).setOnClickListener((view1) -> {
                    if (view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE) {
                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EasyFloat.updateFloat(TAG);
                        }
                    }, 30);
                });

                view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        // Sequence: update at once, open the keyboard picker after 200 ms, poll
                        // every 500 ms, and call update2 unconditionally at 3000 ms.
                        EasyFloat.update(TAG);

                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imm.showInputMethodPicker();
                            }
                        }, 200);

                        task_handler = new Handler();
                        // The poll runs while imm.isActive() stays true and run_num is at most 10.
                        // Run k fires at 500·k ms with run_num = k−1, so the twelfth run (at 6000
                        // ms, run_num 11) is the first that stops the loop and calls update2,
                        // unless the receiver ends it earlier.
                        runnable = new Runnable(){
                            @Override
                            public void run() {
                                boolean isActive = imm.isActive();
                                Log.e("showInputMethodPicker", "isActive:" + isActive);
                                if (isActive && run_num <= 10) {
                                    task_handler.postDelayed(runnable, 500);
                                    run_num++;
                                } else {
                                    EasyFloat.update2(TAG);
                                    // Drops any copy of this poll still queued, so the loop ends
                                    // here.
                                    task_handler.removeCallbacks(this);
                                }
                            }
                        };
                        // Reset before the first post, so each tap gets the full number of polls.
                        run_num = 0;
                        task_handler.postDelayed(runnable, 500);
                        // Runs regardless of the poll, so update2 is called at least once 3 s
                        // after the tap.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EasyFloat.update2(TAG);
                            }
                        }, 3000);
                    }
                });

                view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {

                        // Notification and MIUI checks come first, before the float is hidden and
                        // the capture screen opens.
                        if(!NotificationUtils.isNotifyEnabled(mContext)) {
                            NotificationUtils.createNotification(mContext);
                        }

                        String manufacturer = Build.MANUFACTURER;
                        if ("xiaomi".equalsIgnoreCase(manufacturer) || "redmi".equalsIgnoreCase(manufacturer)) {
                            ClipBoardUtil.isMiuiPopupAllowed(mContext);
                        }

                        // The action is built from the package name, so only broadcasts carrying
                        // this app's own action string bring the float back.
                        String captureStoppedAction = mContext.getPackageName() + ".ACTION_CAPTURE_STOPPED";

                        // Only the latest tap's receiver stays registered.
                        if (receiver != null) {
                            // Unregistered before it is replaced, so repeated taps never leave
                            // more than one capture receiver active.
                            mContext.getApplicationContext().unregisterReceiver(receiver);
                        }
                        receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                Log.d("BroadcastReceiver", captureStoppedAction + " receiver");
                                String action = intent.getAction();
                                if (captureStoppedAction.equals(action)) {
                                    EasyFloat.show(TAG);
                                }
                            }
                        };

                        IntentFilter filter = new IntentFilter(captureStoppedAction);

                        mContext.getApplicationContext().registerReceiver(receiver, filter);

                        Intent intent = new Intent(mContext.getApplicationContext(), ProjectionPermissionActivity.class);
                        // Needed because the start happens from a stored context that may not be
                        // an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EasyFloat.updateFloat(TAG);
                            }
                        }, 30);

                        // The float is hidden before ProjectionPermissionActivity starts, 200 ms
                        // after the bar collapses; the capture-stopped receiver shows it again
                        // later.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                EasyFloat.hide(TAG);
                                mContext.startActivity(intent);
                            }
                        }, 200);
                    }
                });

                // Collapses the bar, waits 200 ms, then reads the clipboard and passes the text to
                // ClipBoardUtil.backApp under the "float_search" key.
                view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view1) {
                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                        EasyFloat.updateFloat(TAG);

                        EasyFloat.update(TAG);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String res;
                                try {
                                    // A failed read ends the flow: update2, a toast asking the
                                    // user to check the clipboard-read permission, and the app
                                    // settings page 1 s later.
                                    res = ClipBoardUtil.paste(mContext);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    EasyFloat.update2(TAG);

                                    toastX("检查是否始终允许读取粘贴板权限");
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            openAppSetting();
                                        }
                                    }, 1000);

                                    return;
                                }

                                // On success, update2 runs 200 ms later, while backApp is called
                                // straight away with the text.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EasyFloat.update2(TAG);
                                    }
                                }, 200);

                                ClipBoardUtil.backApp(mContext, "float_search",0,res);

                            }
                        }, 200);
                    }
                });
            })
            .setGravity(Gravity.END, 0, 320)
            .show();
    }

    /**
     * The current picker poll; it stays null until the first change_input tap.
     */
    private Runnable runnable = null;

    /**
     * A separate tag, so the toast float exists alongside the main float and can be dismissed
     * without touching it.
     */
    private final String TAG3 = "xiaoai_keyboard_toast";

    /**
     * Falls back to 500 px when no WindowManager is available; otherwise it returns the default
     * display's heightPixels. mContext must already be set.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int screenHeight = 500;
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        return screenHeight;
    }

    /**
     * Dismisses any toast still showing and drops its pending cancel, so only the newest toast and
     * timer remain. The new toast is full width, cannot be dragged, and is placed at y = h/2 − 100
     * (for example h = 2400 gives 1100). Text longer than 15 characters stays 3.5 s; shorter text
     * stays 2 s.
     */
    private void toastX (String str) {
        if (EasyFloat.getFloatView(TAG3)!=null) {
            toastHandler.removeCallbacks(cancelToast);
            EasyFloat.dismiss(TAG3);
        }
        int h = getScreenHeight();
        EasyFloat.with(mContext)
            .setAnimator(null)
            .setShowPattern(ShowPattern.ALL_TIME)
            .setTag(TAG3)

            .setMatchParent(true, false)
            .setDragEnable(false)
            .setLocation(0, h/2-100)

            .setSidePattern(SidePattern.AUTO_SIDE)
            .setLayout(R.layout.toast, view2 -> {
                 TextView msg = view2.findViewById(R.id.toastT);
                 msg.setText(str);
            }).show();

        if (str.length()>15) {
            toastHandler.postDelayed(cancelToast, 3500);
        } else {
            toastHandler.postDelayed(cancelToast, 2000);
        }
    }

    /**
     * Checks that the toast still exists, because toastX may already have dismissed it.
     */
    private Runnable cancelToast = new Runnable() {
        @Override
        public void run() {
            if (EasyFloat.getFloatView(TAG3)!=null) {
                EasyFloat.dismiss(TAG3);
            }
        }
    };


    /**
     * Opens the system app-details page for this package; FLAG_ACTIVITY_NEW_TASK allows the start
     * from a non-Activity context.
     */
    public void openAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * Returns the shared static context, which is null before getInstance.
     */
    public static Context getContent () {
        return mContext;
    }

}
