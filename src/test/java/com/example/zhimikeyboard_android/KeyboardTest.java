/*
 * Tests the input method service in Robolectric against a fresh stub backend and a blank activity
 * whose only view is an EditText. Before each test the config is saved to preferences and the
 * keyboard is bound to that editor through HostSide. Controls are found by their visible text, and
 * time is driven with idle and await because backend answers arrive on other threads. The lines
 * list is checked through its adapter items and the service's private isLoading flag, read by
 * reflection. PickerShadow counts picker requests.
 */
package com.example.zhimikeyboard_android;

import static com.dorvabex.gzfk.plugins.HostSide.await;
import static com.dorvabex.gzfk.plugins.HostSide.idle;
import static com.dorvabex.gzfk.plugins.HostSide.nextStarted;
import static com.dorvabex.gzfk.plugins.HostSide.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.dorvabex.gzfk.plugins.DefaultBtn;
import com.dorvabex.gzfk.plugins.HostSide;
import com.dorvabex.gzfk.plugins.PickerShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendStub;

/** The keyboard's jobs, with the service bound to an editor as Android binds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerShadow.class)
public class KeyboardTest {
    private BackendStub backend;
    private Activity page;
    private EditText editor;
    private MyInputMethodService keyboard;
    private View root;
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub(HostSide.SALT, 5, HostSide.TOKEN);
        // The host app must be installed before the taps that open it, as
        // logoSetAndMenuOpenTheHostApp checks.
        HostSide.installHostApp();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(page);
        page.setContentView(editor);
        config = HostSide.config(backend);
        // The config is saved before the keyboard binds so it is in place when input starts.
        HostSide.saveConfig(page, config);
        keyboard = HostSide.keyboard(editor);
        // The decor view of the keyboard's own window; every lookup and tap below searches from
        // it, not from the page.
        root = keyboard.getWindow().getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        // Stopping the stub after each test lets the next test start a fresh one.
        backend.stop();
    }

    private void tap(String label) {
        // withText hands back the nearest clickable view holding the label; a label that is not
        // shown makes this throw NullPointerException.
        withText(root, label).performClick();
    }


    private ListView lines() {
        return root.findViewById(R.id.conListView);
    }

    private void awaitLines(int count) {
        // The count alone could match while a request is still running; requiring isLoading to be
        // false also waits for the load to end.
        await(() -> lines().getCount() == count && !(Boolean) ReflectionHelpers.getField(keyboard, "isLoading"));
    }

    private String line(int position) {
        // Adapter items are JSONObjects, and the shown text is their "content".
        return ((JSONObject) lines().getItemAtPosition(position)).getString("content");
    }

    /** The list reports that scrolling stopped, as after a fling to its end. */
    private void scrollToEnd() {
        // Opens the openings view first so the lines list is the one on screen.
        tap("开场白");
        idle(20);
        lines().setSelection(lines().getCount() - 1);
        idle(20);
        // reportScrollStateChange is not public, so it is called by reflection: a fling followed
        // by idle while the last row is selected. In these tests that starts loading the next
        // page, taking the list from 5 lines to 7.
        ReflectionHelpers.callInstanceMethod(AbsListView.class, lines(), "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_FLING));
        ReflectionHelpers.callInstanceMethod(AbsListView.class, lines(), "reportScrollStateChange",
                ReflectionHelpers.ClassParameter.from(int.class, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
    }

    @Test
    public void opensWithStylePagesCategoriesAndFirstLinesASecondLater() {
        for (int id : new int[] {R.id.defaultView, R.id.copy, R.id.hiView, R.id.categoryListView, R.id.conListView,
                R.id.refresh_listView, R.id.copyText, R.id.back, R.id.viewPage}) {
            assertNotNull(root.findViewById(id));
        }
        assertEquals(2, ((ViewPager) root.findViewById(R.id.viewPage)).getAdapter().getCount());
        ListView categories = root.findViewById(R.id.categoryListView);
        assertEquals(2, categories.getCount());
        assertEquals(0, lines().getCount());
        // Right after binding the list is empty, as asserted above; the first lines arrive only
        // once a second of looper time has passed.
        idle(1000);
        awaitLines(5);
        assertEquals("你知道你和星星有什么区别吗？", line(0));
    }

    @Test
    public void tappedCategoryIsHighlightedAndItsLinesLoadFromPageOne() {
        idle(1000);
        awaitLines(5);
        scrollToEnd();
        ListView categories = root.findViewById(R.id.categoryListView);
        // A tap while the next page loads is ignored, as refresh is.
        categories.performItemClick(null, 1, 1);
        awaitLines(7);
        assertEquals("你是哪里人呀？", line(5));
        categories.performItemClick(null, 1, 1);
        // The second tap comes after loading ends, so category 1 reloads from page one and yields
        // 3 lines.
        awaitLines(3);
        assertEquals("最近过得好吗？", line(0));
        // A null convertView makes the adapter build a fresh row, so the colour shows the
        // adapter's own selection state rather than a recycled view.
        View second = categories.getAdapter().getView(1, null, categories);
        assertEquals(0xFFFFCDD2, ((ColorDrawable) second.getBackground()).getColor());
    }

    @Test
    public void tappedLineReplacesEditorText() {
        editor.setText("原来的话");
        editor.setSelection(4);
        idle(1000);
        awaitLines(5);
        lines().performItemClick(null, 2, 2);
        // The whole editor text is replaced: the cursor at 4 leads to no insertion.
        assertEquals("我猜你一定很会讲笑话", editor.getText().toString());
    }

    @Test
    public void refreshGoesBackToPageOneAndLoadingBlocksOverlaps() {
        idle(1000);
        awaitLines(5);
        scrollToEnd();
        // This refresh lands while the next page loads and is ignored, so the list reaches 7; the
        // later one returns to page one's 5 lines.
        tap("刷新");
        awaitLines(7);
        assertEquals("你是哪里人呀？", line(5));
        tap("刷新");
        awaitLines(5);
    }

    @Test
    public void failedRequestKeepsTheList() {
        idle(1000);
        awaitLines(5);
        config.put("salt", "wrong");
        HostSide.saveConfig(page, config);
        // Restarting the input view makes the keyboard take up the saved wrong salt, so the
        // refresh that follows fails and the old lines stay.
        keyboard.onStartInputView(new EditorInfo(), false);
        tap("刷新");
        awaitLines(5);
        assertEquals("你知道你和星星有什么区别吗？", line(0));
    }

    @Test
    public void pasteShowsClipboardTextAndAClipWithoutTextToasts() {
        HostSide.copy(page, "你在干嘛呀");
        tap("粘贴");
        assertEquals("你在干嘛呀", ((TextView) root.findViewById(R.id.copyText)).getText().toString());
        ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newIntent("intent", new Intent()));
        tap("粘贴");
        assertEquals("请粘贴Ta说的话", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedStyleReplacesEditorTextWithReplyInThatStyle() {
        editor.setText("原来的话");
        // The cast relies on withText returning the clickable DefaultBtn itself; its img is shown
        // while the reply is pending and hidden once the reply arrives.
        DefaultBtn style = (DefaultBtn) withText(root, "温柔");
        HostSide.copy(page, "你在干嘛呀");
        tap("粘贴");
        style.performClick();
        assertEquals(View.VISIBLE, style.img.getVisibility());
        // The reply comes from the backend on another thread, so await keeps running the looper
        // until it is written.
        await(() -> editor.getText().toString().startsWith("【温柔】"));
        assertEquals("【温柔】你在干嘛呀，嗯，我都听着呢，慢慢说给我听", editor.getText().toString());
        assertEquals(View.GONE, style.img.getVisibility());
    }

    @Test
    public void clearEmptiesEditorAndResetsLabel() {
        editor.setText("原来的话");
        HostSide.copy(page, "你在干嘛呀");
        tap("粘贴");
        tap("清空");
        assertEquals("", editor.getText().toString());
        assertEquals("请粘贴Ta说的话", ((TextView) root.findViewById(R.id.copyText)).getText().toString());
        DefaultBtn style = (DefaultBtn) withText(root, "温柔");
        // With the pasted text cleared, a style tap leaves img hidden, meaning no reply is
        // pending.
        style.performClick();
        assertEquals(View.GONE, style.img.getVisibility());
    }

    private void touchBack(int action) {
        // obtain(downTime 0, eventTime 0, action, x 0, y 0, metaState 0) is dispatched straight to
        // the back key, bypassing clicks.
        root.findViewById(R.id.back).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void backspaceDeletesACharOrTheSelectionAndRepeatsWhileHeld() {
        editor.setText("一二三四五六七八");
        editor.setSelection(8);
        touchBack(MotionEvent.ACTION_DOWN);
        touchBack(MotionEvent.ACTION_UP);
        assertEquals("一二三四五六七", editor.getText().toString());
        idle(300);
        // Selecting characters 1 to 3 makes one press remove the selection, 二三, and not a single
        // character.
        editor.setSelection(1, 3);
        touchBack(MotionEvent.ACTION_DOWN);
        touchBack(MotionEvent.ACTION_UP);
        assertEquals("一四五六七", editor.getText().toString());
        idle(300);
        editor.setSelection(5);
        touchBack(MotionEvent.ACTION_DOWN);
        // Held for 450 ms, the key removes three characters in all, 五六七, leaving 一四; the 500 ms
        // after release remove none, proving the repeat stopped.
        idle(450);
        touchBack(MotionEvent.ACTION_UP);
        idle(500);
        assertEquals("一四", editor.getText().toString());
        // A hold that ends in a cancel stops deleting, as a release does.
        editor.setText("一二三四五六七八");
        editor.setSelection(8);
        touchBack(MotionEvent.ACTION_DOWN);
        idle(450);
        touchBack(MotionEvent.ACTION_CANCEL);
        idle(500);
        assertEquals("一二三四五", editor.getText().toString());
    }

    @Test
    public void sendAsksTheEditorToSend() {
        // A one-element array so the lambda can record the action id it receives.
        int[] action = {0};
        editor.setOnEditorActionListener((v, actionId, event) -> {
            action[0] = actionId;
            return true;
        });
        tap("发送");
        assertEquals(EditorInfo.IME_ACTION_SEND, action[0]);
    }

    @Test
    public void switchAndPickerActivityOpenTheInputMethodPicker() {
        // Reset because the counter is static and survives from earlier tests.
        PickerShadow.shown = 0;
        tap("切换");
        assertEquals(1, PickerShadow.shown);
        // Creating the activity alone must ask for the picker a second time.
        Robolectric.buildActivity(KeyboardPickerActivity.class).create();
        assertEquals(2, PickerShadow.shown);
    }

    @Test
    public void openingLinesViewGoesInAndOut() {
        tap("开场白");
        assertEquals(View.GONE, root.findViewById(R.id.defaultView).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.hiView).getVisibility());
        tap("返回");
        assertEquals(View.VISIBLE, root.findViewById(R.id.defaultView).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.hiView).getVisibility());
    }

    @Test
    public void logoSetAndMenuOpenTheHostApp() {
        // Each nextStarted removes the intent it returns, so the checks pair with the taps in
        // order; the search intent also carries the clipboard text as msg.
        tap("风格");
        assertEquals("style", nextStarted().getStringExtra("type"));
        tap("排序");
        assertEquals("sort", nextStarted().getStringExtra("type"));
        HostSide.copy(page, "你在干嘛呀");
        tap("搜索");
        Intent intent = nextStarted();
        assertEquals("float_search", intent.getStringExtra("type"));
        assertEquals("你在干嘛呀", intent.getStringExtra("msg"));
    }

    @Test
    public void newConfigTimeRebuildsStylePages() {
        ViewPager pager = root.findViewById(R.id.viewPage);
        Object pages = pager.getAdapter();
        // Restarting with an unchanged config keeps the same adapter object.
        keyboard.onStartInputView(new EditorInfo(), false);
        assertSame(pages, pager.getAdapter());
        config.put("time", 200);
        // Cutting the styles from ten to three, with a new time, must give a new adapter with one
        // page instead of two.
        config.put("styles", config.getJSONArray("styles").subList(0, 3));
        HostSide.saveConfig(page, config);
        keyboard.onStartInputView(new EditorInfo(), false);
        assertNotSame(pages, pager.getAdapter());
        assertEquals(1, pager.getAdapter().getCount());
    }
}
