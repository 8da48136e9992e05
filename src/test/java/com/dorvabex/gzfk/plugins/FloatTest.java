package com.dorvabex.gzfk.plugins;

import static com.dorvabex.gzfk.plugins.HostSide.await;
import static com.dorvabex.gzfk.plugins.HostSide.idle;
import static com.dorvabex.gzfk.plugins.HostSide.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.example.zhimikeyboard_android.MyInputMethodService;
import com.lzf.easyfloat.EasyFloat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendStub;

/** The floating window's jobs, driven through the module as the uni-app host calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PickerShadow.class, PlaneShadow.class})
public class FloatTest {
    private BackendStub backend;
    private Activity page;
    private FloatKeyboardModule module;
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    private View icon;
    private View panel;

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub(HostSide.SALT, 5, HostSide.TOKEN);
        HostSide.installHostApp();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = HostSide.module(page);
        PickerShadow.shown = 0;
        enableKeyboard(false);
    }

    @After
    public void tearDown() {
        module.close();
        EasyFloat.dismiss(FloatKeyboard.TAG3);
        backend.stop();
    }

    private void start(JSONObject config) {
        module.show(config, HostSide.recorder(events));
        idle(50);
        icon = EasyFloat.getFloatView(FloatKeyboard.TAG);
    }

    private void openPanel() {
        icon.findViewById(R.id.change_float).performClick();
        idle(50);
        panel = EasyFloat.getFloatView(FloatKeyboard.TAG2);
    }


    private void enableKeyboard(boolean enabled) {
        List<InputMethodInfo> list = new ArrayList<>();
        if (enabled) {
            list.add(new InputMethodInfo(page.getPackageName(), MyInputMethodService.class.getName(), "keyboard", null));
        }
        shadowOf(page.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(list);
    }

    private boolean event(String type) {
        synchronized (events) {
            return events.stream().anyMatch(e -> e.getString("type").equals(type));
        }
    }

    private JSONObject lastEvent() {
        return events.get(events.size() - 1);
    }

    private String toast() {
        return ((TextView) EasyFloat.getFloatView(FloatKeyboard.TAG3).findViewById(R.id.toastT)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return panel.findViewById(R.id.listView);
    }

    /** Pastes through the view (edit area or paste button) and waits for the replies and the AI reply. */
    private void pasteAndWait(int id, String text) {
        HostSide.copy(page, text);
        panel.findViewById(id).performClick();
        await(() -> event("ai") && !FloatKeyboard.Loading);
        idle(100);
    }

    /** Starts with this config, opens the panel and pastes a message from the edit area. */
    private void startAndPaste(JSONObject config) {
        start(config);
        openPanel();
        HostSide.copy(page, "你在干嘛呀");
        panel.findViewById(R.id.editL).performClick();
    }

    private static boolean focusable(View window) {
        return (((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    @Test
    public void startShowsIconWindowAndItsTapTogglesTheBar() {
        start(HostSide.config(backend));
        assertTrue(icon.isAttachedToWindow());
        View bar = icon.findViewById(R.id.change_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        icon.findViewById(R.id.float_icon).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        icon.findViewById(R.id.float_icon).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void withoutFloatKeyboardIconTapChecksKeyboardThenOpensPicker() {
        JSONObject config = HostSide.config(backend);
        config.put("useFloatKeyboard", false);
        start(config);
        assertEquals(View.GONE, icon.findViewById(R.id.change_bar).getVisibility());
        icon.findViewById(R.id.float_icon).performClick();
        assertEquals("您还未启用恋小爱输入法哦", toast());
        assertEquals("open_keyboard_setting", lastEvent().getString("type"));
        assertEquals("open_keyboard_setting", nextStarted().getStringExtra("type"));

        enableKeyboard(true);
        icon.findViewById(R.id.float_icon).performClick();
        idle(250);
        assertEquals(1, PickerShadow.shown);
    }

    @Test
    public void changeInputWithKeyboardOffOpensSettingsAndHost() {
        start(HostSide.config(backend));
        icon.findViewById(R.id.change_input).performClick();
        assertEquals("您还未启用恋小爱输入法哦", toast());
        assertEquals("请先启用输入法哦", lastEvent().getString("msg"));
        assertEquals("open_keyboard_setting", nextStarted().getStringExtra("type"));
        assertEquals("android.settings.INPUT_METHOD_SETTINGS", nextStarted().getAction());
        assertEquals(0, PickerShadow.shown);
    }

    @Test
    public void changeInputOpensPickerAndRestoresFocusAfter() {
        enableKeyboard(true);
        start(HostSide.config(backend));
        icon.findViewById(R.id.change_input).performClick();
        assertTrue(focusable(icon));
        assertEquals(View.GONE, icon.findViewById(R.id.change_bar).getVisibility());
        idle(250);
        assertEquals(1, PickerShadow.shown);
        idle(3000);
        assertTrue(!focusable(icon));

        icon.findViewById(R.id.change_input).performClick();
        idle(250);
        assertTrue(focusable(icon));
        page.sendBroadcast(new Intent("android.intent.action.INPUT_METHOD_CHANGED"));
        idle(0);
        assertTrue(!focusable(icon));
    }

    @Test
    public void changeFloatOpensPanelOnceAndSwithGoesBackToIcon() {
        start(HostSide.config(backend));
        openPanel();
        assertTrue(panel.isAttachedToWindow());
        panel.findViewById(R.id.swith).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
        openPanel();
        assertSame(panel, EasyFloat.getFloatView(FloatKeyboard.TAG2));
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void withoutTokenLoginSectionSendsToHostAndHostLoginShowsGrid() {
        JSONObject config = HostSide.config(backend);
        config.put("token", "");
        start(config);
        openPanel();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.gridL).getVisibility());
        panel.findViewById(R.id.editL).performClick();
        assertEquals("请先登录", toast());
        assertEquals(-1, (int) lastEvent().getInteger("code"));
        assertEquals("login", lastEvent().getString("type"));
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG2));
        assertEquals("login", nextStarted().getStringExtra("type"));

        openPanel();
        module.login(HostSide.TOKEN);
        assertEquals(View.GONE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.gridL).getVisibility());
    }

    @Test
    public void pasteShowsRepliesAndStreamsAiReply() {
        start(HostSide.config(backend));
        openPanel();
        pasteAndWait(R.id.editL, "你在干嘛呀");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.editL2).getVisibility());
        assertEquals("你在干嘛呀", text(R.id.editText));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("【幽默】你在干嘛呀？这个问题问得好，我先笑一会儿再回答你", text(R.id.aiT));
        assertEquals("done", lastEvent().getString("msg"));

        events.clear();
        HostSide.copy(page, "晚安啦");
        panel.findViewById(R.id.pasteB).performClick();
        idle(10);
        HostSide.layout(panel);
        // Rows still shown before the new list arrives don't index the emptied one.
        for (int k = 0; k < list().getChildCount(); k++) {
            list().getChildAt(k).findViewById(R.id.List_copy).performClick();
        }
        await(() -> event("ai") && !FloatKeyboard.Loading);
        idle(100);
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(text(R.id.aiT).startsWith("【幽默】晚安啦"));
    }

    @Test
    public void pasteWithEmptyClipboardOrWhileBusyOnlyToasts() {
        start(HostSide.config(backend));
        openPanel();
        HostSide.copy(page, "");
        panel.findViewById(R.id.editL).performClick();
        assertEquals("请先复制Ta说的话，再点击粘贴", toast());
        FloatKeyboard.Loading = true;
        HostSide.copy(page, "你在干嘛呀");
        panel.findViewById(R.id.editL).performClick();
        assertEquals("请稍后..", toast());
        idle(200);
        assertEquals("", text(R.id.editText));
    }

    @Test
    public void unknownTokenIsLoggedOut() {
        JSONObject config = HostSide.config(backend);
        config.put("token", "someone-else");
        startAndPaste(config);
        await(() -> nextStartedType("login"));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loginL).getVisibility());
        assertEquals("请重新登录", toast());
    }

    private boolean nextStartedType(String type) {
        Intent intent = nextStarted();
        return intent != null && type.equals(intent.getStringExtra("type"));
    }

    @Test
    public void wrongKeyIsAnErrorToastAndSearchEvent() {
        JSONObject config = HostSide.config(backend);
        config.put("salt", "wrong");
        config.put("enableAi", false);
        startAndPaste(config);
        await(() -> event("search"));
        assertEquals(-1, (int) lastEvent().getInteger("code"));
        idle(20);
        assertEquals("发生错误了", toast());
    }

    @Test
    public void memberCodeSendsHostToUpgrade() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":-10,\"data\":\"请升级会员\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        JSONObject config = HostSide.config(backend);
        config.put("search_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        config.put("enableAi", false);
        startAndPaste(config);
        await(() -> nextStartedType("openvip"));
        assertEquals(-10, (int) lastEvent().getInteger("code"));
        server.stop(0);
    }

    @Test
    public void styleTapSelectsItAndAsksAgainButNotWhileLoading() {
        start(HostSide.config(backend));
        openPanel();
        pasteAndWait(R.id.editL, "你在干嘛呀");
        RecyclerView grid = panel.findViewById(R.id.recycler_view);
        assertEquals(10, grid.getAdapter().getItemCount());
        events.clear();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, FloatKeyboard.index);
        await(() -> event("ai") && !FloatKeyboard.Loading);
        idle(100);
        assertTrue(text(R.id.aiT).startsWith("【温柔】你在干嘛呀"));
        assertTrue(grid.findViewHolderForAdapterPosition(1).itemView.isSelected());

        FloatKeyboard.Loading = true;
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(1, FloatKeyboard.index);
    }

    @Test
    public void tappingReplyCopiesItWithoutQuotesAndSendsCopyEvent() {
        start(HostSide.config(backend));
        openPanel();
        pasteAndWait(R.id.editL, "你在干嘛呀");
        HostSide.layout(panel);
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("刚忙完，正准备找你聊天", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", toast());
        assertEquals("copy", lastEvent().getString("type"));
        assertEquals(2, (int) lastEvent().getInteger("code"));

        panel.findViewById(R.id.aiGetB).performClick();
        assertEquals(text(R.id.aiT), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unpaidReplyGetsHintAndItsTapAsksHostToRecharge() throws Exception {
        backend.stop();
        backend = new BackendStub(HostSide.SALT, 0, HostSide.TOKEN);
        start(HostSide.config(backend));
        openPanel();
        pasteAndWait(R.id.editL, "你在干嘛呀");
        assertTrue(text(R.id.aiT).endsWith("充值次数包后继续使用【点击充值恋爱导师次数包】"));
        panel.findViewById(R.id.aiT).performClick();
        assertEquals("recharge", lastEvent().getString("type"));
        assertEquals("recharge", nextStarted().getStringExtra("type"));
    }

    @Test
    public void clearButtonEmptiesTextAndResetsView() {
        start(HostSide.config(backend));
        openPanel();
        pasteAndWait(R.id.editL, "你在干嘛呀");
        FloatKeyboard.Loading = true;
        panel.findViewById(R.id.clearButton).performClick();
        assertTrue(!FloatKeyboard.Loading);
        assertEquals("", text(R.id.editText));
        assertEquals("", text(R.id.aiT));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.editL).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.editL2).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.aiL).getVisibility());
    }

    @Test
    public void searchAndDeepSeekHandClipboardToHost() {
        start(HostSide.config(backend));
        HostSide.copy(page, "你在干嘛呀");
        icon.findViewById(R.id.change_search).performClick();
        idle(20);
        Intent intent = nextStarted();
        assertEquals("float_search", intent.getStringExtra("type"));
        assertEquals("你在干嘛呀", intent.getStringExtra("msg"));
        icon.findViewById(R.id.deep_seek).performClick();
        idle(20);
        assertEquals("deep_seek", nextStarted().getStringExtra("type"));

        HostSide.copy(page, "");
        icon.findViewById(R.id.deep_seek).performClick();
        idle(20);
        assertEquals("请先复制Ta说的话", toast());
        assertNull(nextStarted());
    }

    @Test
    public void refusedClipboardLeadsToAppSettings() {
        Context refusing = new ContextWrapper(page.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.CLIPBOARD_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        module = new FloatKeyboardModule();
        module.mWXSDKInstance = new com.taobao.weex.WXSDKInstance(refusing);
        start(HostSide.config(backend));
        icon.findViewById(R.id.change_search).performClick();
        assertTrue(!focusable(icon));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        module.clearPaste();
        assertEquals("写入粘贴版失败，检查权限是否始终允许写入粘贴板！", toast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void screenshotGoesThroughTheCaptureServiceToTheHostApp() {
        shadowOf(page.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        start(HostSide.config(backend));
        icon.findViewById(R.id.jietu_fenxi).performClick();
        assertNotNull(page.getSystemService(NotificationManager.class).getNotificationChannel(page.getPackageName()));
        idle(250);
        assertEquals(View.GONE, icon.getVisibility());
        Intent intent = nextStarted();
        assertEquals(ProjectionPermissionActivity.class.getName(), intent.getComponent().getClassName());

        // The system's part: consent comes back with a projection token.
        ProjectionPermissionActivity consent = Robolectric.buildActivity(ProjectionPermissionActivity.class, intent).create().get();
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default() {
        }, IMediaProjection.Stub.DESCRIPTOR);
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        assertTrue(consent.isFinishing());
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class,
                shadowOf(page.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Surface surface = ((VirtualDisplay) ReflectionHelpers.getField(service, "display")).getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        idle(0);
        Intent host = nextStarted();
        assertEquals("jietu_fenxi", host.getStringExtra("type"));
        assertNotNull(BitmapFactory.decodeFile(host.getStringExtra("msg")));
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());

        EasyFloat.hide(FloatKeyboard.TAG);
        consent = Robolectric.buildActivity(ProjectionPermissionActivity.class, intent).create().get();
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNull(shadowOf(page.getApplication()).getNextStartedService());
    }

    @Test
    public void onXiaomiPrivacyDialogComesFirstUnlessConfirmed() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setVersionIncremental("OS1.0.5.0");
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity"));
        JSONObject config = HostSide.config(backend);
        config.put("close_screen_privacy", false);
        start(config);
        icon.findViewById(R.id.jietu_fenxi).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, icon.getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(400);
        assertEquals(View.GONE, icon.getVisibility());
        assertEquals(ProjectionPermissionActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void hostShowBigClearPasteAndClose() {
        start(HostSide.config(backend));
        module.showBig();
        idle(50);
        panel = EasyFloat.getFloatView(FloatKeyboard.TAG2);
        assertTrue(panel.isAttachedToWindow());
        HostSide.copy(page, "你在干嘛呀");
        module.clearPaste();
        assertTrue(!((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        FloatKeyboard.index = 3;
        module.close();
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG));
        assertNull(EasyFloat.getFloatView(FloatKeyboard.TAG2));
        assertEquals(0, FloatKeyboard.index);
    }
}
