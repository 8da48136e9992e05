/*
 * Runs a floating assistant made of three EasyFloat windows: a small icon with a menu bar (TAG), a
 * full-width panel (TAG2) for pasting text, picking a style and reading results, and a short-lived
 * toast (TAG3). Pasted clipboard text goes into editText. getData then starts worker threads:
 * getList posts to search_url, and getAi posts to ai_url and streams its reply into showAi.
 * Results come back to the UI through the handler fields. Outcomes reach the JS side through
 * sendEvent/detailData and reach the host app through ClipBoardUtil.backApp. The static mContext,
 * Callback, Loading and index are shared by all of these paths. Call getInstance, then init,
 * before show or showBigModel, because the views, requests and style grid all read what init
 * loads.
 */
package com.dorvabex.gzfk.plugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.taobao.weex.bridge.JSCallback;

import org.jetbrains.annotations.NotNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class FloatKeyboard implements CustomAdapter.OnItemClickListener,CustomAdapter2.OnItemClickListener {

    /**
     * Tag of the icon float built by show(). TAG2 names the panel built by showBigModel(), and
     * TAG3 names the toast built by toastX(). Every EasyFloat call in this class picks its window
     * by one of these tags.
     */
    public static final String TAG = "xiaoai_float1"; // 标签
    public static final String TAG2 = "xiaoai_float2"; // 标签
    public static final String TAG3 = "xiaoai_float3"; // 标签
    /**
     * Shared by every method here and by other classes in the package. It is set on the first
     * getInstance call and by updateContent. Each use assumes it is non-null.
     */
    public static Context mContext;
    private static FloatKeyboard instance = null;// 声明一个静态私有成员变量
    private NestedScrollView scrollView;
    /**
     * Position in alist of the selected style. getAi reads it to pick the title, style_id and
     * custom_id it sends. close() resets it to 0.
     */
    public static int index=0;
    private Button switchB;
    private Button loginB;
    private Button pasteB;
    private LinearLayout editL2;
    private LinearLayout editL;
    private LinearLayout loginL;
    private LinearLayout gridL;
    private LinearLayout aiL;
    private TextView editText;
    /**
     * JS callback used by sendEvent. getInstance replaces it only with a non-null value, so a
     * later call with null keeps the earlier one.
     */
    private static JSCallback Callback;
    private RecyclerView recyclerView;
    private RecyclerView recyclerView2;
    public static String clipboardText = "";
    public CustomAdapter adapter;

    private CustomAdapter2 adapter2;
    /**
     * Style list loaded by init from the "styles" key; the grid adapter is built on it.
     */
    private JSONArray alist;
    /**
     * Search results from the last successful showList. getData starts a new search only while
     * this is null or empty.
     */
    private JSONArray alist2;
    /**
     * An empty value means not logged in. resetView and readPaste branch on it, and showList
     * clears it when the server answers code -100.
     */
    private String Token="";
    private LinearLayout aiGetB;
    private ImageButton clearButton;
    private BroadcastReceiver receiver;
    private TextView aiT;

    /**
     * Sent as the gender form field with both the search request and the AI request; init may
     * override the default of 1.
     */
    private int gender=1;


    private Boolean enableAi=true;
    private Boolean useFloatKeyboard=true;
    private  String ai_url="";
    private  String search_url="";
    private String salt = "";
    private LinearLayout changeBar;
    InputMethodChangeReceiver mReceiver;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton. Worker
     * threads post UI work through these handlers so that it runs on that thread.
     */
    Handler handler=new Handler();
    Handler handler2=new Handler();
    Handler task_handler=new Handler();
    private Runnable runnable;
    /**
     * Number of reposts made by the polling runnable in switchInput; the receiver resets it.
     */
    private int run_num =0;
    /**
     * Last height in dp passed to updateScroll; showList adds 50 to it when results arrive.
     */
    private  int scrollheight=0;

    /**
     * True while a clipboard read or an AI reply is in progress. It is volatile because getAi
     * checks it on a worker thread after each character, and the clear button resets it on the UI
     * thread to stop the stream.
     */
    public static volatile boolean Loading=false;
    /**
     * Keeps a second copy request from starting while copyText is still inside its body.
     */
    private static boolean copyIng=false;

    public Context getContent() {
        if(mContext!=null) {
            return mContext;
        }
        return null;
    }

    /**
     * The context is stored only when the instance is created, so a later call with another
     * context leaves mContext unchanged until updateContent is used. For example, getInstance(a,
     * cb) followed by getInstance(b, null) keeps context a and callback cb.
     */
    public static FloatKeyboard getInstance(Context context, JSCallback callback) {
        if (instance == null) {
            instance = new FloatKeyboard(); // 如果实例不存在，则创建一个新的实例
            mContext=context;
        }
        if(callback!=null){
            Callback=callback;
        }
        return instance; // 返回实例对象
    }
    public void updateContent(Context context){
        // 更新上下文
        mContext=context;
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, so the result is 32 characters
     * long. A negative byte such as -1 is formatted as "ff". The input is encoded with the
     * platform default charset. If MD5 is unavailable the method returns "". The request methods
     * use it as md5(time + salt) to build the key header.
     */
    public static String md5(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] digestBytes = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digestBytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the JSON object stored under "value" in the "data" preferences. token, ai_url,
     * search_url and styles are always read. The other keys change their field only when present,
     * so a missing key keeps the field's default.
     */
    public void init(){

        String formData = mContext.getSharedPreferences("data",Context.MODE_PRIVATE).getString("value", null);
        JSONObject jsonObject=JSONObject.parseObject(formData);


        Token=jsonObject.getString("token");
        ai_url=jsonObject.getString("ai_url");
        search_url=jsonObject.getString("search_url");


        alist=jsonObject.getJSONArray("styles");
        if(jsonObject.containsKey("enableAi")){
            enableAi=jsonObject.getBoolean("enableAi");
        }
        if(jsonObject.containsKey("useFloatKeyboard")){
            useFloatKeyboard=jsonObject.getBoolean("useFloatKeyboard");
        }
        if(jsonObject.containsKey("salt")){
            salt=jsonObject.getString("salt");
        }
        if(jsonObject.containsKey("gender")){
            gender=jsonObject.getInteger("gender");
        }
        // getBoolean can throw when the stored value cannot be read as a boolean; in that case the
        // flag falls back to false.
        try{
            if(jsonObject.containsKey("close_screen_privacy")){
                isCloseScreenPrivacy=jsonObject.getBoolean("close_screen_privacy");
            }
        } catch (Exception e) {
            isCloseScreenPrivacy=false;
        }

    }


    /**
     * Static, so it outlives the singleton for the whole process. It is also set to true when the
     * user taps the neutral button of the screen-capture dialog.
     */
    private static boolean isCloseScreenPrivacy = false; // 是否关闭了小米屏幕共享防护
    /**
     * Called by EasyFloat each time the panel layout is inflated. It binds the views, builds both
     * lists, attaches the click handlers and sizes the panel through resetView.
     */
    private void initView(View rootView){
        switchB = rootView.findViewById(R.id.swith);

        editL = rootView.findViewById(R.id.editL);
        editL2 = rootView.findViewById(R.id.editL2);
        loginL = rootView.findViewById(R.id.loginL);
        gridL = rootView.findViewById(R.id.gridL);
        aiL = rootView.findViewById(R.id.aiL);
        loginB=rootView.findViewById(R.id.loginB);

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView2=rootView.findViewById(R.id.listView);
        recyclerView2.setVisibility(View.VISIBLE);

        scrollView=rootView.findViewById(R.id.scrollView);
        clearButton=rootView.findViewById(R.id.clearButton);
        aiT=rootView.findViewById(R.id.aiT);

        aiL.setVisibility(View.GONE);
        aiT.setText("");
        aiGetB=rootView.findViewById(R.id.aiGetB);

        editText=rootView.findViewById(R.id.editText);
        pasteB=rootView.findViewById(R.id.pasteB);

        initGridView();
        initListView();

            // Tapping the AI text checks for the three prompt phrases that getAi appends after a
            // reply, and forwards the matching action to both the JS side and the host app.
            // indexOf(...) > 0 needs the phrase to sit after at least one character, which holds
            // because getAi always puts it after the reply text.
            aiT.setOnClickListener(view -> {
            CharSequence text = aiT.getText();
                if(text!=null && text.toString().indexOf("充值")>0){
                        int aid=0;
                        String msg="充值导师次数包";
                        sendEvent("recharge", aid, msg);
                        ClipBoardUtil.backApp(mContext,"recharge", aid, msg);
                          return;

                }
                if(text!=null && text.toString().indexOf("开通VIP")>0){
                    int aid=0;
                    String msg="充值导师次数包";
                    sendEvent("openvip", aid, msg);
                    ClipBoardUtil.backApp(mContext,"openvip", aid, msg);
                    return;
            }
                if(text!=null && text.toString().indexOf("升级VIP")>0){
                    int aid=0;
                    String msg="充值导师次数包";
                    sendEvent("openvip", aid, msg);
                    ClipBoardUtil.backApp(mContext,"openvip", aid, msg);
                }
            }
       );

        loginB.setOnClickListener(view -> {
                toLogin();
            }
        );



        // Collapses the panel back to the icon float.
        switchB.setOnClickListener(view -> {
                EasyFloat.update2(TAG2);
                EasyFloat.hide(TAG2);
                EasyFloat.show(TAG);
            }
        );

        // Action 1 replaces the current text and old results; action 2 is the first paste from the
        // empty placeholder row (see readPaste).
        pasteB.setOnClickListener(v -> {
                readPaste(1);
            }
        );
        editL.setOnClickListener(v -> {
                readPaste(2);
            }
        );

        // Setting Loading to false here also stops a running getAi stream, because its read loop
        // returns as soon as it sees the flag cleared. alist2 is replaced with an empty array so
        // that the next getData runs a fresh search.
        clearButton.setOnClickListener(v -> {
                if(Loading){
                    Loading=false;
                    adapter.notifyDataSetChanged();
                }
                editText.setText("");
                editL2.setVisibility(View.GONE);

                editL.setVisibility(View.VISIBLE);

                aiL.setVisibility(View.GONE);
                aiT.setText("");

                alist2=new JSONArray();

                // Runs 30 ms later, after the visibility changes above have been applied.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        EasyFloat.update2(TAG2);
                    }
                }, 30);

                resetView();
            }
        );
        aiGetB.setOnClickListener(v -> {
                copyText(aiT.getText().toString());
            }
        );
        resetView();
    }

    /**
     * The panel is full width (match parent on width only) and allows text input. Each new build
     * runs initView again, so view fields and adapters are rebound to the new layout.
     */
    public void showBigModel(){
        EasyFloat.with(mContext)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .hasEditText(true)
                .setTag(TAG2)
            .setMatchParent(true,false)
                .setSidePattern(SidePattern.DEFAULT)
                .setLayoutChangedGravity(Gravity.END)
                .setLayout(R.layout.layout, view -> initView(view))
                .show();
    }


    /**
     * toastX uses the result to place the toast. If no WindowManager is available it falls back to
     * 500 pixels.
     */
    public static int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.heightPixels;
        }
        return 500;
    }

    public void show(){
        // The receiver is registered once, on the application context. close() unregisters it.
        if (mReceiver == null) {
            mReceiver = new InputMethodChangeReceiver();
            mContext.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
        }


        EasyFloat.with(mContext)
                .setTag(TAG)
                .setAnimator(new DefaultAnimator())
                .setShowPattern(ShowPattern.ALL_TIME)
                .setSidePattern(SidePattern.RESULT_SIDE)
                .hasEditText(true)
                .registerCallbacks(new OnFloatCallbacks() {
                    @Override
                    public void createdResult(boolean isCreated, String msg, View view) {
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
                .setLayout(R.layout.float_custom, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        view.findViewById(R.id.float_icon).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                // In float-keyboard mode the icon toggles the menu bar. The float
                                // refresh is posted 30 ms later so that it runs after the
                                // visibility change.
                                if (useFloatKeyboard) {
                                    if (view.findViewById(R.id.change_bar).getVisibility() == View.VISIBLE) {
                                        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                    } else {
                                        view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                                    }
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            EasyFloat.updateFloat(TAG);
                                        }
                                    }, 30);
                                }else{
                                    view.findViewById(R.id.change_bar).setVisibility(View.GONE);

                                    if(!isOpenKeyboard()){
                                      toastX("您还未启用恋小爱输入法哦");
                                      sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
                                      ClipBoardUtil.backApp(mContext,"open_keyboard_setting", 0, "请先启用输入法哦");
                                      return;
                                    }
                                    switchInput(view);
                                }


                            }
                        });
                        view.findViewById(R.id.change_input).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                switchInput(view);

                            }
                        });
                        // Reuses the panel if it was already created; otherwise it builds a new
                        // one through showBigModel.
                        view.findViewById(R.id.change_float).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                if(EasyFloat.getFloatView(TAG2)!=null) {
                                    EasyFloat.show(TAG2);
                                }else{
                                    showBigModel();
                                }
                                EasyFloat.updateFloat(TAG);
                            }
                        });

                        // Starts screen-capture analysis. For the two manufacturer names checked,
                        // when isHyperOSByIncremental is true, the privacy flag is unset, and the
                        // named security-center activity exists, it shows an explanation dialog
                        // and stops there. In every other case it hides the menu and, 200 ms
                        // later, hides the icon and launches ProjectionPermissionActivity.
                        view.findViewById(R.id.jietu_fenxi).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                if(!NotificationUtils.isNotifyEnabled(mContext)){
                                    NotificationUtils.createNotification(mContext);
                                }
                                String manufacturer = android.os.Build.MANUFACTURER;
                                if ("xiaomi".equalsIgnoreCase(manufacturer)||"redmi".equalsIgnoreCase(manufacturer)) {
                                    boolean osByIncremental = ClipBoardUtil.isHyperOSByIncremental();
                                    ClipBoardUtil.isMiuiPopupAllowed(mContext);
                                    String appName = ClipBoardUtil.getAppName(mContext);
                                    if(osByIncremental && !isCloseScreenPrivacy &&ClipBoardUtil.isActivityAvailable(mContext,"com.miui.securitycenter","com.miui.electricrisk.ElectricProtectScreenActivity")){
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("AI截屏分析权限说明")
                                                .setMessage("由于系统安全限制，微信聊天截图模糊，导致AI无法识别，需要您【关闭】【屏幕共享防护】功能。如您对该权限忌讳，可手动截图，返【" + appName+"】App，点击【我的】页面，开启自动检测最新截图功能，自动获取最新截图进行AI识图")
                                                .setPositiveButton("去关闭屏幕共享防护", (dg, w) -> {
                                                    ClipBoardUtil.openMiPrivacySafe(mContext);
                                                })
                                                .setNeutralButton("我已关闭", (dg, w) -> {
                                                    // Marks the protection as closed, then taps the same
                                                    // button again 100 ms later so that the flow passes
                                                    // the check above and reaches the capture activity.
                                                    isCloseScreenPrivacy=true;
                                                    handler.postDelayed(new Runnable() {
                                                        public void run() {
                                                            view.findViewById(R.id.jietu_fenxi).callOnClick();
                                                        }
                                                    }, 100);
                                                })

                                                .setNegativeButton("取消", null)
                                                .create();
                                        // The overlay window type lets the dialog appear over
                                        // other apps when mContext is not an Activity; it needs
                                        // the overlay permission.
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                        return;
                                    }
                                }
                                Intent intent = new Intent(mContext, ProjectionPermissionActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        EasyFloat.updateFloat(FloatKeyboard.TAG);
                                    }
                                }, 30);
                                // The delay lets the menu-bar refresh posted 30 ms earlier run
                                // before the icon is hidden and the activity is started.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //从上下文启动一个Activity
                                        EasyFloat.hide(TAG);
                                        mContext.startActivity(intent);
                                    }
                                }, 200);
                            }
                        });


                        // Reads the clipboard and hands the text to the host app under the
                        // "float_search" action. The deep_seek handler below follows the same
                        // steps with a different action name. Empty text shows a toast instead. A
                        // null content is not caught by the empty check and is forwarded as is.
                        view.findViewById(R.id.change_search).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                Loading=true;
                                ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        Loading=false;
                                        EasyFloat.update2(TAG);
                                        if(content!=null&&content.equals("")){
                                            toastX("请先复制Ta说的话");
                                            return;
                                        }
                                        handler2.postDelayed(new Runnable() {
                                            public void run() {
                                                Loading=false;
                                                if(content!=null&&content.equals("")){
                                                    toastX("请先复制对方说的话");
                                                    return;
                                                }
                                                ClipBoardUtil.backApp(mContext,"float_search",0,content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        Loading=false;
                                        EasyFloat.update2(TAG);
                                        // A failed clipboard read is treated as missing
                                        // permission, and this dialog offers to open the app's
                                        // settings page.
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (d, w) -> {
                                                    openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                    }
                                });


                            }
                        });

                        // Same steps as change_search, but the text is sent to the host app under
                        // the "deep_seek" action.
                        view.findViewById(R.id.deep_seek).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view1) {
                                view.findViewById(R.id.change_bar).setVisibility(View.GONE);
                                EasyFloat.updateFloat(TAG);
                                EasyFloat.update(TAG);
                                Loading=true;
                                ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
                                    @Override
                                    public void onClipboardReadSuccess(String content) {
                                        Loading=false;
                                        EasyFloat.update2(TAG);
                                        if(content!=null&&content.equals("")){
                                            toastX("请先复制Ta说的话");
                                            return;
                                        }
                                        handler2.postDelayed(new Runnable() {
                                            public void run() {
                                                Loading=false;
                                                if(content!=null&&content.equals("")){
                                                    toastX("请先复制对方说的话");
                                                    return;
                                                }
                                                ClipBoardUtil.backApp(mContext,"deep_seek",0,content);
                                            }
                                        }, 10);
                                    }

                                    @Override
                                    public void onClipboardReadError() {
                                        Loading=false;
                                        EasyFloat.update2(TAG);
                                        AlertDialog dialog = new AlertDialog.Builder(mContext)
                                                .setTitle("开启粘贴板读写权限")
                                                .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                                                .setPositiveButton("立即前往", (d, w) -> {
                                                    openAppSetting();
                                                })
                                                .setNegativeButton("取消", null)
                                                .create();
                                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                        dialog.show();
                                    }
                                });


                            }
                        });
                        // In float-keyboard mode the menu bar starts out open when the icon is
                        // first shown.
                        if(useFloatKeyboard) {
                            view.findViewById(R.id.change_bar).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setGravity(Gravity.END,0,360)
                .show();
    }

    /**
     * If this app's input method is not enabled, it opens the keyboard settings and returns; an
     * exception thrown by that check is swallowed and the switch goes ahead. Otherwise it hides
     * the menu and panel, and 200 ms later shows the system input-method picker. It then polls
     * imm.isActive() every 500 ms. Polling stops, calling update2, once the manager reports
     * inactive or after 11 reposts. If it stays active, the last check runs 6000 ms after the
     * start. A separate update2 also always fires at 3000 ms.
     */
    public void switchInput(View view) {
        try{
        if(!isOpenKeyboard()){
            toastX("您还未启用恋小爱输入法哦");
            sendEvent("open_keyboard_setting", 0, "请先启用输入法哦");
            openKeyboardSetting();
            ClipBoardUtil.backApp(mContext,"open_keyboard_setting", 0, "请先启用输入法哦");
            return;
        }
        } catch (Exception e) { }
        view.findViewById(R.id.change_bar).setVisibility(View.GONE);
        EasyFloat.updateFloat(TAG);
        if(EasyFloat.getFloatView(TAG2)!=null) {
            EasyFloat.hide(TAG2);
        }
        EasyFloat.update(TAG);

        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        handler.postDelayed(new Runnable() {
            public void run() {
               imm.showInputMethodPicker();
            }
        }, 200);


        // A new handler and runnable are created on each call. The receiver removes this latest
        // pair when the input method changes.
        task_handler=new Handler();
        runnable=new Runnable() {
            public void run() {
                boolean isAc=imm.isActive();
                Log.e("showInputMethodPicker", "isActive:"+isAc);
                if(isAc==true&&run_num<=10){
                    task_handler.postDelayed(runnable, 500);
                    run_num=run_num+1;
                }else{
                    EasyFloat.update2(TAG);
                    task_handler.removeCallbacks(this);
                }
            }
        };
        // The counter must be reset before the first post; otherwise a count left from an earlier
        // switch would end the polling early.
        run_num=0;
        task_handler.postDelayed(runnable, 500);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EasyFloat.update2(TAG);
            }
        }, 3000);
    }

    /**
     * Stores the token and shows the style grid without old results. This needs the panel views
     * from initView; calling it before the panel exists fails on the null views.
     */
    public  void login(String token){
        Token=token;
        loginL.setVisibility(View.GONE);
        gridL.setVisibility(View.VISIBLE);
        aiL.setVisibility(View.GONE);
        recyclerView2.setVisibility(View.GONE);
        updateScroll(132);
    }

    /**
     * Reports code -1 to the JS side, closes the panel entirely rather than hiding it, and tells
     * the host app to open its login flow.
     */
    public void toLogin(){

        toastX("请先登录");
        int aid=-1;
        String msg="not login";

        sendEvent("login", aid, msg);
        EasyFloat.dismiss(TAG2);
        ClipBoardUtil.backApp(mContext,"login", 0, "请先启用输入法哦");
    }

    /**
     * After 10 ms it shows any existing panel and then builds a new one with showBigModel. It
     * always returns true.
     */
    public boolean showBig(){
        Log.e("showBig", "aaa");
        handler.postDelayed(new Runnable() {
            public void run() {
                EasyFloat.update2(TAG2);
                EasyFloat.show(TAG2);
                showBigModel();
            }
        }, 10);

        return true;
    }

    private FloatKeyboard(){}

    /**
     * An earlier toast is dismissed and its pending removal cancelled first; otherwise the old
     * timer would remove the new toast early. The toast sits 100 pixels above mid-screen. A
     * message longer than 15 characters stays 3500 ms and a shorter one 2000 ms; a 16-character
     * message, for example, gets 3500 ms.
     */
    private void toastX(String msg){
        if(EasyFloat.getFloatView(TAG3)!=null) {
            handler2.removeCallbacks(cancelToast);
            EasyFloat.dismiss( TAG3);
        }

        int height = getScreenHeight()/2-100;
        EasyFloat.with(mContext)
                .setAnimator(null)
                .setShowPattern(ShowPattern.ALL_TIME)
                .setTag(TAG3)
                .setMatchParent(true,false)
                .setDragEnable(false)
                .setLocation(0, height)
                .setSidePattern(SidePattern.AUTO_SIDE)
                .setLayout(R.layout.toast, view -> {
                    TextView textView = view.findViewById(R.id.toastT);
                    textView.setText(msg);
                })
                .show();

        if(msg.length()>15){
            handler2.postDelayed(cancelToast, 3500);
        }else{
            handler2.postDelayed(cancelToast, 2000);
        }

    }

    /**
     * Kept as a single instance so that toastX can cancel the pending removal with
     * removeCallbacks.
     */
    private Runnable cancelToast=new Runnable() {
        public void run() {
            if (EasyFloat.getFloatView(TAG3) != null) {
                EasyFloat.dismiss(TAG3);
            }
        }
    };

    /**
     * Style changes are ignored while a request is running. With no pasted text the selection is
     * only stored and shown; with text, the AI request reruns for the new style. The cached search
     * list is not refetched.
     */
    @Override
    public void onItemClick(int index) {
        if(Loading)return;
        FloatKeyboard.index=index;
        adapter.notifyDataSetChanged();
        if(editText.getText().toString().equals("")){
            return;
        }
        getData();
    }

    /**
     * Copies the row's content. A copy event is sent only for a positive id. A row without an id
     * makes the unboxing of getInteger throw, and the empty catch skips the event.
     */
    @Override
    public void onItemClick2(int position) {
        String content=alist2.getJSONObject(position).getString("content");
        copyText(content);
        try{
            int aid=alist2.getJSONObject(position).getInteger("id");
            if(aid>0){
                sendEvent("copy", aid, content);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Removes one leading and one trailing double quote, so "\"hi\"" becomes hi. A null text gives
     * a failure toast. copyIng is cleared as soon as writeClipboard returns, not in its callbacks.
     */
    private void copyText(String text){
        if(copyIng){
            return;
        }
        copyIng=true;
        if(text==null){
            Log.e("##", "null");
            toastX("复制失败，没有内容可以复制");
            copyIng=false;
            return;
        }
        String s = text.replaceAll("^\"|\"$", "");
        EasyFloat.update(TAG2);
        ClipboardServiceHelper.writeClipboard(mContext, s, new ClipboardServiceHelper.ClipboardWriteCallback() {
            @Override
            public void onClipboardWriteSuccess() {
                EasyFloat.update2(TAG2);
                toastX("复制成功");
            }

            @Override
            public void onClipboardWriteError() {
                EasyFloat.update2(TAG2);
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setTitle("开启粘贴板读写权限")
                        .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                        .setPositiveButton("立即前往", (d, w) -> {
                            openAppSetting();
                        })
                        .setNegativeButton("取消", null)
                        .create();
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                dialog.show();
            }
        });
        copyIng=false;
        Log.e("##", "null   "+text);
    }
    /**
     * Three-column grid with 10/10 spacing between cells. Item taps come back to onItemClick.
     */
    private void initGridView() {
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3,GridLayoutManager.VERTICAL ,false));
        recyclerView.addItemDecoration(new SpaceItemDecoration(10, 10));
        adapter = new CustomAdapter(mContext,alist,this);
        recyclerView.setAdapter(adapter);
    }
    /**
     * alist2 may still be null when the panel is first built; showList and readPaste later swap in
     * a new adapter with the new data.
     */
    private void initListView(){
        LinearLayoutManager lt=  new LinearLayoutManager(mContext,GridLayoutManager.VERTICAL,false);
        recyclerView2.setLayoutManager(lt);
        recyclerView2.setVisibility(View.VISIBLE);
        adapter2 = new CustomAdapter2(alist2,this);
        recyclerView2.setAdapter(adapter2);
    }

    /**
     * Largest AI-text line count seen since the last resetView; showAi uses it so that the panel
     * only grows while a reply streams in.
     */
    private int lineCount=0;

    /**
     * When logged in, the AI area is shown only if it has text and the grid only if AI is enabled;
     * with AI disabled, the scroll area is shown only when there is pasted text. Both branches
     * then use a height of 158 dp. The result list is hidden only when there are neither results
     * nor AI text. When logged out, only the login row is shown, also at 158 dp.
     */
    private void resetView(){
        lineCount=0;
        if (Token != null && !Token.equals("")) {
        loginL.setVisibility(View.GONE);
          if(enableAi){
              if(aiT.getText().toString().equals("")){
                  aiL.setVisibility(View.GONE);
              }else{
                  aiL.setVisibility(View.VISIBLE);
              }


              gridL.setVisibility(View.VISIBLE);
              scrollView.setVisibility(View.VISIBLE);
          }else{
              if(editText.getText().toString().equals("")){
                  scrollView.setVisibility(View.GONE);
              }else{
                  scrollView.setVisibility(View.VISIBLE);
              }
              gridL.setVisibility(View.GONE);

          }
          if(alist2!=null && !alist2.isEmpty()) {
              updateScroll(158);
              return;
          }else{
              if(!aiT.getText().toString().equals("")){
                  updateScroll(158);

              }else {
                  recyclerView2.setVisibility(View.GONE);
                  updateScroll(158);
              }
          }
        }else{
            scrollView.setVisibility(View.VISIBLE);
            loginL.setVisibility(View.VISIBLE);
            gridL.setVisibility(View.GONE);
            aiL.setVisibility(View.GONE);
            recyclerView2.setVisibility(View.GONE);
            updateScroll(158);
        }
    }
    /**
     * Search and AI each run on their own new thread. The search runs only when no results are
     * cached, so a style change with results on screen reruns only the AI request. The AI request
     * runs only when enableAi is set.
     */
    private void getData(){
        if(Loading)return;
        if(editText.getText().toString().equals("")){
           return;
        }
        if(alist2==null|| alist2.isEmpty()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getList();
                }
            }).start();
        }

        if(enableAi){
            aiL.setVisibility(View.VISIBLE);
            showAi("正在思考中");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAi();
                }
            }).start();
        }

    }


    /**
     * Code 0 shows the "data" array and makes the panel 50 dp taller; for example, 158 becomes
     * 208. Code -100 clears the token and sends the user to log in. Any other code is reported as
     * a "search" event; -1 also shows a toast, and -10 or -11 ask the host app to show the
     * membership page. A body that is not JSON, or has no code, ends in the catch toast.
     */
    private void showList(String str){
        try{
            JSONObject obj = JSON.parseObject(str);
            int code=obj.getInteger("code");
            if (obj != null && code==0) {
            resetView();
            recyclerView2.setVisibility(View.VISIBLE);
            alist2 = obj.getJSONArray("data");
            Log.e("###showList ", alist2.size()+" ");
            adapter2 = new CustomAdapter2(alist2, FloatKeyboard.this);
            recyclerView2.setAdapter(adapter2);
            updateScroll(scrollheight+50);
            }else{
              if(code==-100){
                  Token="";
                  resetView();
                  toastX("请重新登录");
                  ClipBoardUtil.backApp(mContext,"login", 0, "请重新登录");
                  return;
              }
              sendEvent("search", code, obj.getString("data"));
              if(code==-1){
                  toastX("发生错误了");
              }
              if(code==-10 || code==-11){
                  ClipBoardUtil.backApp(mContext,"openvip", 0, "请升级会员");
              }
            }
        } catch (Exception e) {
            e.printStackTrace();
            toastX("出现点问题，请稍后再试吧");
        }
    }

    /**
     * Draws only while Loading is set, so getAi sets the flag before its first call. Each call
     * replaces the whole text 20 ms later on the UI thread. The height grows by 16 dp per line
     * above a 242 dp base; for example, 3 lines give 290 dp. A shorter text never shrinks the
     * panel.
     */
    private void showAi(String str){
        if(!Loading)return;
        handler.postDelayed(new Runnable() {
            public void run() {
                aiL.setVisibility(View.VISIBLE);
                aiT.setText(str);
                int lineCount1=aiT.getLineCount();
                if(lineCount1>lineCount) {
                    lineCount =lineCount1;
                    Log.e("###lineCount ", lineCount+"");
                    int height=242+lineCount*16;
                    updateScroll(height);
                }
                adapter.notifyDataSetChanged();

            }
        }, 20);

    }

    /**
     * The height is in dp and comes with a 12 dp top margin. The layout params are applied 30 ms
     * later on the handler's thread, so worker-thread callers stay off the view.
     */
    private void updateScroll(int height){
        Log.e("#####  updateScroll ", height+" ");
        scrollheight=height;
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext,height)
        );
        params2.topMargin=(int) dip2px(mContext,12.0f);
        handler.postDelayed(new Runnable() {
            public void run() {
                scrollView.setLayoutParams(params2);
            }
        }, 30);

    }

    /**
     * Fixed 128 dp scroll area with the same 12 dp top margin used by updateScroll.
     */
    private void noLogin(){
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext,128.0f)
        );
        params2.topMargin=(int) dip2px(mContext,12.0f);
        scrollView.setLayoutParams(params2);
    }

    /**
     * Gives each result row 68 dp; for example, 3 rows make 204 dp.
     */
    private  void updateList(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) dip2px(mContext,alist2.size()*68)
        );
        recyclerView2.setLayoutParams(params);
    }

    /**
     * Adding 0.5 makes the later int cast round to nearest. For example, 158 dp at density 2.75
     * gives 434.5 + 0.5 = 435.
     */
    public static float dip2px(Context context, float dpValue){
        float density = context.getResources().getDisplayMetrics().density;
        return dpValue * density + 0.5f;
    }

    /**
     * Sends {code, type, msg} with keep-alive, so the same callback can fire again. It also clears
     * Loading and refreshes the grid 10 ms later, but only if the callback is set and the grid
     * exists.
     */
    public void sendEvent(String type,int code,String msg ){
        if(Callback==null)return;
        JSONObject obj = new JSONObject();
        obj.put("code",code);
        obj.put("type",type);
        obj.put("msg",msg);
        detailData(Callback,true,obj);
        if(adapter!=null){
            handler.postDelayed(new Runnable() {
                public void run() {
                    Loading=false;
                    adapter.notifyDataSetChanged();
                }
            }, 10);

        }
    }

    /**
     * Runs on a worker thread. It posts keyword and gender as a form, signed with the token, the
     * time in Unix seconds, key = md5(time + salt) and the app header. Response lines are joined
     * with "\n". On any failure the error is printed, the result stays "", and nothing is posted
     * to the UI.
     */
    public void getList(){
        String method = "POST";
        String token=Token;
        String param = editText.getText().toString();
        String Data = "";
        try {
            Data = "keyword=" + URLEncoder.encode(param,"UTF-8") + "&gender="+gender;
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this rethrow does not fire in practice.
            throw new RuntimeException(e);
        }
        Log.e("Requst", search_url);

        String result="";

        HttpURLConnection connection = null;
        try {

            URL url = new URL(search_url);
            // Both branches store the same connection object; the https cast only checks its type.
            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod(method);
            String time= String.valueOf(System.currentTimeMillis()/1000L);

            String key = md5(time+salt);
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time", time);
            connection.setRequestProperty("key", key);
            connection.setRequestProperty("app", "float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            out.write(Data.getBytes("UTF-8"));
            out.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                response.append(line);
                response.append("\n");
            }
            reader.close();

            result=response.toString();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.e("final", result);

        if(!result.equals("")){
            String finalResult = result;
            handler.postDelayed(new Runnable() {
                public void run() {
                    showList(finalResult);
                }
            }, 10);
        }
    }

    /**
     * Runs on a worker thread. The body carries the prompt, the selected style's title, style_id
     * and custom_id, and gender, signed the same way as getList. It allows 5 s to connect and 60 s
     * to read. The reply is read one character at a time, and each character redraws the full text
     * so far. If Loading is cleared mid-stream, it disconnects and returns without sending any
     * event.
     */
    public void getAi() {
        String method = "POST";
        String result = "";
        int responseCode = 0;
        HttpURLConnection connection = null;
        String responseText="";
        try {
            String token= Token;
            String param = editText.getText().toString();
            String style= alist.getJSONObject(index).getString("title");
            String Data = "prompt=" + URLEncoder.encode(param, "UTF-8") +  "&style="+  URLEncoder.encode(style, "UTF-8") + "&gender="+gender;
            int style_id =alist.getJSONObject(index).getInteger("style_id");
            int custom_id =alist.getJSONObject(index).getInteger("custom_id");
            Data = Data+"&style_id="+style_id + "&custom_id="+custom_id;

            Log.i("params",Data);
            System.out.println("Requst: " + ai_url);

            URL url = new URL(ai_url);
            // Must be set before showAi, which draws nothing while Loading is false.
            Loading=true;
            showAi("正在思考中...");

            if (url.getProtocol().toLowerCase().equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            String time= String.valueOf(System.currentTimeMillis()/1000L);
            String key = md5(time+salt);
            connection.setRequestProperty("token", token);
            connection.setRequestProperty("time",time);
            connection.setRequestProperty("key",key);
            connection.setRequestProperty("app", "float");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            OutputStream dos = connection.getOutputStream();
            dos.write(Data.getBytes("UTF-8"));
            dos.flush();
            dos.close();

            // For an error status getInputStream throws. responseCode keeps that status, and
            // responseText stays "".
            responseCode = connection.getResponseCode();
            InputStreamReader isr = new InputStreamReader(connection.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            int c;
            String resv="";
            while ((c = br.read()) != -1) {
                resv=resv+(char) c;
                Log.i("content:",resv);
                if(!Loading){
                    connection.disconnect();
                    return;
                }
                showAi(resv);
            }
            Log.e("#####",  resv+"");
            result=resv;
            br.close();
            // Each check appends a prompt phrase that the aiT click handler looks for. If several
            // match, the last showAi posted wins, because each call replaces the whole text.
            String vip="点击充值恋爱导师次数包";
            if(result.indexOf("充值次数包")>=0){
                showAi(result+"【"+vip+"】");
            }

            if(result.indexOf("开通VIP")>=0){
                showAi(result+"【点击开通VIP会员】");
            }
            if(result.indexOf("永久VIP")>=0){
                showAi(result+"【点击升级VIP会员】");
            }


            responseText=result;
            System.out.println("Response Code: " + responseCode);
            System.out.println("Response Text: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("22","sss" );
            // Any failure before the status is read leaves responseCode at 0, so the event below
            // becomes ("ai", 0, ""). A missing style_id, for example, throws on unboxing and ends
            // here.
            showAi("网络异常，请稍后再试");
        }finally{
            if(connection != null){
                connection.disconnect();
            }
        }
        if(responseCode!=200){
            sendEvent("ai", responseCode , responseText);
        }
        if(responseCode==200){
            sendEvent("ai", 0 , "done");
        }
        // Covers the case where sendEvent returned early for lack of a callback and so did not
        // clear the flag.
        if(Loading){
        handler.postDelayed(new Runnable() {
            public void run() {
                Loading=false;
                adapter.notifyDataSetChanged();
            }
        }, 10);
        }
    }

    /**
     * Keep-alive lets the JS callback be invoked more than once; without it the callback can be
     * invoked only once.
     */
    public static void detailData(JSCallback callback, boolean ka, JSONObject obj) {
        if (callback == null) {
            Log.e("#####","error: callback is null ");
            return;
        }else{
            Log.e("#####",  obj.toJSONString()+" ");
        }
        //ka表示keepalive
        if (ka)
            callback.invokeAndKeepAlive(obj);
        else
            callback.invoke(obj);
    }
    /**
     * Blocked while Loading is set, and sends a logged-out user to log in. Action 2 swaps the
     * placeholder row for the text row and keeps alist2 as it is. Any other action replaces the
     * text and empties the results, so getData also runs a new search.
     */
    public void readPaste(int action){
        if(Loading){
            toastX("请稍后..");
            return;
        }
        if (Token == null || Token.equals("")) {
            toLogin();
            return;
        }
        // Every outcome of the clipboard read calls update2 on the same float.
        EasyFloat.update(TAG2);
        Loading=true;
        ClipboardServiceHelper.readClipboard(mContext, new ClipboardServiceHelper.ClipboardReadCallback() {
        @Override
        public void onClipboardReadSuccess(String content) {
        Loading=false;
        EasyFloat.update2(TAG2);
        if(content!=null&&content.equals("")){
        toastX("请先复制Ta说的话，再点击粘贴");
        return;
        }
        handler2.postDelayed(new Runnable() {
            public void run() {
                Loading=false;
                if(content!=null&&content.equals("")){
                    toastX("请先复制Ta说的话，再点击粘贴");
                    return;
                }
                if(action==2){
                    editL.setVisibility(View.GONE);
                    editL2.setVisibility(View.VISIBLE);
                    editText.setText(content);
                    getData();
                }else{
                    alist2=new JSONArray();
                    // The list view takes the emptied list too, so no old row is left to tap.
                    adapter2 = new CustomAdapter2(alist2, FloatKeyboard.this);
                    recyclerView2.setAdapter(adapter2);
                    editText.setText(content);
                    getData();
                   }
                }
        }, 10);
      }

            @Override
            public void onClipboardReadError() {
            Loading=false;
            EasyFloat.update2(TAG2);
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle("开启粘贴板读写权限")
                    .setMessage("您的权限设置错误，请前往：\n权限管理 → 其他权限 → 读取粘贴板/写入粘贴板 → 勾选始终允许")
                    .setPositiveButton("立即前往", (d, w) -> {
                        openAppSetting();
                    })
                    .setNegativeButton("取消", null)
                    .create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
            }
        });

    }

    /**
     * Compares each enabled input method's package name with this app's package.
     */
    public boolean isOpenKeyboard(){
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodList = imm.getEnabledInputMethodList();
        String packageName = mContext.getPackageName();
        for (InputMethodInfo inputMethodInfo : inputMethodList) {
            if (inputMethodInfo.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * A false return or an exception both count as a failed clipboard write: the user gets a toast
     * and the app settings page.
     */
    public void clearPaste() {

        try{
            boolean b=ClipBoardUtil.clear(mContext);
            if(!b) {
                toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
                openAppSetting();
            }
        } catch (Exception e) {
            toastX("写入粘贴版失败，检查权限是否始终允许写入粘贴板！");
            openAppSetting();
            e.printStackTrace();
        }

    }

    public void openKeyboardSetting() {
        // 打开输入法设置页面
        Intent it=new Intent();
        it.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(it);
    }
    /**
     * Opens this app's system details page, where clipboard permissions are changed.
     */
    public static void openAppSetting() {
        Intent intent = new Intent();

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }



    /**
     * Dismisses the panel and the icon, unregisters the receiver, and drops the singleton so that
     * the next getInstance builds a new one and stores its context. The static mContext and
     * Callback keep their values until replaced.
     */
    public void close(){
        EasyFloat.dismiss(TAG2);
        EasyFloat.dismiss(TAG);
        if (mReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
        }
        index=0;
        Loading=false;
        instance=null;
    }

    /**
     * When the input method changes, the icon float is refreshed and switchInput's polling stops,
     * with its counter reset.
     */
    public class InputMethodChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            Log.e("action",action);
            if(action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)){
                EasyFloat.update2(TAG);
                task_handler.removeCallbacks(runnable);
                run_num=0;
            }
        }
    }

}
