/*
 * Plays the host app and Android for Robolectric tests. It registers a launchable host activity,
 * builds the config JSON and saves it to the "data" preferences, and hands the module a page. It
 * binds the input method service to an editor the way the system would, finds views by their text,
 * and drives the main looper until a condition holds. It also records what reaches a JSCallback
 * and puts text on the clipboard. The helpers are static and share only Robolectric's application
 * and main looper, and KeyboardTest saves the config before it binds the keyboard.
 */
package com.dorvabex.gzfk.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.zhimikeyboard_android.MyInputMethodService;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** The host's and Android's part, for the example and the tests. */
public final class HostSide {
    /**
     * The config and the BackendStub are both built from the same salt and token so they match;
     * KeyboardTest saves a different salt to make a request fail.
     */
    public static final String SALT = "s4lt";
    public static final String TOKEN = "token-1";

    /** The installed host app has a launch activity; backApp brings it forward. */
    public static void installHostApp() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName host = new ComponentName(app, "host.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(host);
        // The MAIN/LAUNCHER filter is what makes a lookup of the package's launcher activity
        // resolve to host.MainActivity; registering the component alone would not.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(host, filter);
    }

    /**
     * Points the ai, search and prologue URLs at the stub backend; the ten styles fill the two
     * style pages KeyboardTest expects, and the two prologue categories fill its category list.
     */
    public static JSONObject config(BackendStub backend) {
        // Relies on fastjson's lenient parsing: keys are unquoted and strings use single quotes.
        String styles = "[{title:'幽默',style_id:1,custom_id:0},{title:'温柔',style_id:2,custom_id:0},{title:'霸道',style_id:3,custom_id:0}"
                + ",{title:'四',style_id:4,custom_id:0},{title:'五',style_id:5,custom_id:0},{title:'六',style_id:6,custom_id:0}"
                + ",{title:'七',style_id:7,custom_id:0},{title:'八',style_id:8,custom_id:0},{title:'九',style_id:9,custom_id:0},{title:'十',style_id:10,custom_id:0}]";
        // TOKEN, SALT and the URLs are pasted in between single quotes, so none of them may
        // contain one.
        return JSON.parseObject("{token:'" + TOKEN + "',salt:'" + SALT + "',gender:1,time:100"
                + ",ai_url:'" + backend.url("/ai") + "',search_url:'" + backend.url("/search") + "',prologue_url:'" + backend.url("/prologue") + "'"
                + ",styles:" + styles + ",prologue_cate:[{type_id:1,title:'幽默'},{type_id:2,title:'温柔'}]}");
    }

    /** The module as the host hands it a page. */
    public static FloatKeyboardModule module(Activity page) {
        FloatKeyboardModule module = new FloatKeyboardModule();
        // The page activity becomes the WXSDKInstance's context, as it would be when the host
        // opens the module from that page.
        module.mWXSDKInstance = new WXSDKInstance(page);
        return module;
    }

    /** Android binds the keyboard to an editor: start input, create the input view, start the input view. */
    public static MyInputMethodService keyboard(EditText editor) {
        // create() only runs onCreate; no input has started yet and no window is shown.
        MyInputMethodService service = Robolectric.buildService(MyInputMethodService.class).create().get();
        // On a device the service is the inflater's context; Robolectric hands the Application.
        ReflectionHelpers.setField(service, "mInflater", service.getLayoutInflater().cloneInContext(service));
        EditorInfo info = new EditorInfo();
        // The editor fills the EditorInfo and supplies the connection that the keyboard's edits go
        // through.
        InputConnection ic = editor.onCreateInputConnection(info);
        // doStartInput is not public, so it is called by reflection; false means a first start,
        // not a restart.
        ReflectionHelpers.callInstanceMethod(android.inputmethodservice.InputMethodService.class, service, "doStartInput",
                ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info), ClassParameter.from(boolean.class, false));
        // The system hands the keyboard's window its token.
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        // showWindow(true) creates and starts the input view, and the token set just above is
        // needed for the window to be shown.
        service.showWindow(true);
        // idle(0) runs only the tasks already due and does not move the clock, so anything the
        // keyboard delays is still pending; tests then idle(1000) to see the first lines.
        idle(0);
        return service;
    }

    /** The clickable view that shows text (a style button, a list row). */
    public static View withText(View root, String text) {
        // Depth-first, returning the first match in child order; contentEquals compares characters
        // only, so a styled or spanned label still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof check is part of the loop condition, so a leaf view simply skips the
        // loop.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                // Each recursion level climbs one step while the match is not clickable. For root
                // > group > label with none clickable, the label gives way to the group and the
                // group to root, so the result never rises above the root passed in. The getParent
                // check stops at the window's top view, whose parent is not a View.
                return found.isClickable() || !(found.getParent() instanceof View) ? found : (View) found.getParent();
            }
        }
        // null when no TextView shows exactly this text; callers that click the result fail on it.
        return null;
    }

    public static void layout(View view) {
        // Measures at exactly 1080 px wide and at most 2000 px tall, then lays the view out at the
        // origin with its measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** Runs the main looper, 20 ms at a time, until done holds (network answers come from other threads). */
    public static void await(BooleanSupplier done) {
        // The condition is checked before idling, so one that already holds costs no looper time.
        boolean ok = done.getAsBoolean();
        // At most 300 rounds of 20 ms looper time, i.e. 6 s of fake time and about 1.5 s of real
        // sleep, before failing with "timed out".
        for (int i = 0; i < 300 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // idleFor only moves the fake clock; the short real sleep lets the backend's
                // threads answer and post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            ok = done.getAsBoolean();
        }
        assertTrue("timed out", ok);
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due,
        // so idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The latest activity started and not yet taken. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns, and returns null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Records what reaches the host's callback. */
    public static JSCallback recorder(List<JSONObject> events) {
        // Both invoke forms record alike; anything other than a JSONObject makes the cast throw
        // ClassCastException.
        return new JSCallback() {
            public void invoke(Object data) {
                events.add((JSONObject) data);
            }

            public void invokeAndKeepAlive(Object data) {
                events.add((JSONObject) data);
            }
        };
    }

    /** The user copies a chat message. */
    public static void copy(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("chat", text));
    }

    public static void saveConfig(Context context, JSONObject config) {
        // The whole config goes in as one JSON string under "value"; commit() writes
        // synchronously, so a following onStartInputView already sees it.
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("value", config.toJSONString()).commit();
    }
}
