/*
 * Runs a soft keyboard whose style pages and prologue categories come from a JSON config stored in
 * SharedPreferences "data" under "value". onCreateInputView inflates the view, wires the lists and
 * backspace, and starts loading prologues for the first category. onStartInputView rebuilds the
 * style pager whenever the config's "time" changes. Prologue pages are fetched by POST on a
 * background thread that updates conDatas and conIndex; a main-thread Handler then pushes conDatas
 * into conAdapter and clears isLoading, the flag every caller sets before it starts a load. The
 * remaining public methods take a View and act on the current input connection, the clipboard or
 * the two panels.
 */
package com.example.zhimikeyboard_android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorvabex.gzfk.plugins.ClipBoardUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class MyInputMethodService extends InputMethodService {

    /**
     * Kept so that onStartInputView can rebuild the style pager on the same inflated view.
     */
    private View mainView;

    private ConAdapter conAdapter;

    private MyAdapter myAdapter;
    private ListView categoryListView;
    private ListView conListView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * One-based page number sent as "page". Refresh and category taps reset it to 1, loadMoreData
     * increments it, and a failed later page decrements it again.
     */
    private int conIndex = 1;
    /**
     * type_id of the selected category, sent with every prologue request.
     */
    private int mtype_id;
    /**
     * Rows shown by conAdapter. Page 1 replaces this array and later pages append to it, and a row
     * tap reads it by the tapped index, so row positions must match its entries.
     */
    private JSONArray conDatas = new JSONArray();
    /**
     * Allows one prologue request at a time. Callers set it to true before loadPrologue, and only
     * the Handler in loadPrologue sets it back to false.
     */
    private Boolean isLoading = false;

    private ConstraintLayout defaultView;
    private ConstraintLayout hiView;
    private View cateSelectView;

    /**
     * The config "time" that the current style pager was built from; 0 until a positive time is
     * seen.
     */
    private int init_time = 0;

    private Button copyTextBtn;

    /**
     * Static application context, set in onCreateInputView and passed to ClipBoardUtil.backApp.
     */
    public static Context mContext;

    /**
     * Parsed config. The keys read in this file are time, prologue_cate, token, salt and
     * prologue_url, and MyAdapter reads styles from it.
     */
    private JSONObject initData;

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // 实现软键盘切换时的回调，可以在此处显示或隐藏键盘视图
        Log.e("onStartInputView", "onStartInputView");
        // Re-reads the stored config on every input start, so later methods see the current token,
        // URL and categories.
        SharedPreferences preferences = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        String data = preferences.getString("value", null);
        initData = JSONObject.parseObject(data);
        // myAdapter is null until onCreateInputView has run, so no rebuild happens before the view
        // exists. With init_time 5 and a stored time of 7, the pager is rebuilt and init_time
        // becomes 7; equal values skip the rebuild.
        if (myAdapter != null && initData.getIntValue("time") != init_time) {
            initStyle(mainView);
            init_time = initData.getIntValue("time");
        }
    }

    @Override
    public View onCreateInputView() {
        mContext = getApplicationContext();
        SharedPreferences preferences = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        String data = preferences.getString("value", null);
        // 字符串转json
        initData = JSONObject.parseObject(data);
        // A missing or non-positive time leaves init_time at 0.
        if (initData.getIntValue("time") > 0) {
            init_time = initData.getIntValue("time");
        }

        View view = getLayoutInflater().inflate(R.layout.keyboard_global, null);
        this.defaultView = view.findViewById(R.id.defaultView);

        this.hiView = view.findViewById(R.id.hiView);


        this.categoryListView = view.findViewById(R.id.categoryListView);
        this.conListView = view.findViewById(R.id.conListView);
        refreshLayout = view.findViewById(R.id.refresh_listView);
        refreshLayout.setColorSchemeColors(Color.BLACK);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a load is running starts nothing. The spinner stays until that
                // load's Handler turns it off.
                if (!isLoading) {
                    isLoading = true;
                    conIndex = 1;
                    loadPrologue(mtype_id);
                }
            }
        });
        this.conListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 判断是否滚动到底部
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads the next page only when the scroll stops with the last row visible;
                    // with 20 rows, that means getLastVisiblePosition() returns 19.
                    if (conListView.getLastVisiblePosition() == conListView.getCount() - 1 && !isLoading) {
                        // 在这里执行加载更多数据的工作
                        isLoading = true;
                        // 刷新 ListView 数据
                        loadMoreData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 这个方法在滚动时被调用，可以留空
            }
        });

        // The categories come from the config. The first one is read further down, so the array
        // must be non-empty.
        JSONArray category_list = initData.getJSONArray("prologue_cate");
        CategoryAdapter categoryListAdapter = new CategoryAdapter(view.getContext(), R.layout.category_list_item, category_list);
        this.categoryListView.setAdapter(categoryListAdapter);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The same isLoading guard as refresh and load-more: one request at a time.
                if (isLoading) {
                    return;
                }
                isLoading = true;
                categoryListAdapter.setCurrentItem(i);
                categoryListAdapter.setClick(true);
                categoryListAdapter.notifyDataSetChanged(); // 刷新列表以更新样式
                JSONObject jsonObject = category_list.getJSONObject(i);
                mtype_id = jsonObject.getIntValue("type_id");
                conIndex = 1;
                loadPrologue(mtype_id);
            }
        });

        this.conAdapter = new ConAdapter(view.getContext(), R.layout.content_list_item, conDatas);
        this.conListView.setAdapter(conAdapter);

        this.conListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The tapped position indexes conDatas directly, which relies on the adapter
                    // rows mirroring it.
                    JSONObject jsonObject = conDatas.getJSONObject(i);
                    // 获取输入连接对象
                    InputConnection inputConnection = getCurrentInputConnection();
                    if (inputConnection == null) {
                        return;
                    }
                    // 获取当前输入框文本
                    CharSequence currentText = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                    CharSequence afterText = inputConnection.getTextAfterCursor(Integer.MAX_VALUE, 0);
                    if (currentText == null) {
                        return;
                    }
                    // 获取当前文本长度
                    int textLength = currentText.length();
                    // 删除当前文本
                    inputConnection.deleteSurroundingText(textLength, afterText == null ? 0 : afterText.length());
                    // 替换为新的内容
                    inputConnection.commitText(jsonObject.getString("content"), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Preselects the first category and loads its first page one second later on this thread's
        // looper, with isLoading set as the other callers do.
        mtype_id = category_list.getJSONObject(0).getIntValue("type_id");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                loadPrologue(mtype_id);
            }
        }, 1000);


        // Its label shows the pasted text, which copyClick sets and clearClick resets.
        this.copyTextBtn = view.findViewById(R.id.copyText);

        ImageButton b = view.findViewById(R.id.back);
        b.setOnTouchListener(new View.OnTouchListener() {
            // Backspace: a short tap deletes one character on release; holding past 200 ms deletes
            // at once and then every 100 ms until release, so a 500 ms hold deletes four
            // characters and release adds none. A cancelled touch stops the same way but deletes
            // nothing.
            private View touchedView = null;
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private Handler mHandler;
            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    if (mIsDeleting) {
                        // 在长按状态下删除字符
                        deleteCharacter(touchedView);
                        // 继续监听长按
                        mHandler.postDelayed(this, 100);
                    } else {
                        // 取消长按监听
                        mHandler.removeCallbacks(mLongClickRunnable);
                    }
                }
            };

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                this.touchedView = view;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 启动长按监听
                        mHandler = new Handler();
                        mHandler.postDelayed(mLongClickRunnable, 200);
                        mIsDeleting = true;
                        view.setAlpha(0.5f);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setAlpha(1f);
                            }
                        }, 100);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 取消长按监听
                        mHandler.removeCallbacks(mLongClickRunnable);
                        // mIsLongClick stays false when release comes before 200 ms, so only that
                        // case deletes one character on release.
                        if (!mIsLongClick && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            deleteCharacter(touchedView);
                        }
                        mIsLongClick = false;
                        mIsDeleting = false;
                        return true;
                    default:
                        return false;
                }
            }

            // 删除字符的方法
            private void deleteCharacter(View view) {
                backClick(view);
            }
        });


        // 请求重新绘制键盘视图
        view.requestLayout();
        initStyle(view);
        this.mainView = view;
        return view;
    }

    public void initStyle(View view) {
        // Builds a new adapter from the current initData and replaces the pager's adapter, so the
        // pages show the latest styles.
        myAdapter = new MyAdapter(initData, view.getContext(), view);
        ViewPager viewPager = view.findViewById(R.id.viewPage);
        viewPager.setAdapter(myAdapter);
        this.myAdapter.setLoadAiCallback(new MyAdapter.loadAiCallback() {
            @Override
            public void loadText(String aiText) {
                try {
                    // Commits any pending composition, then sets aiText as composing text and
                    // commits it at the cursor. With no input connection the call throws, and the
                    // catch discards the text.
                    InputConnection ic = getCurrentInputConnection();
                    ic.finishComposingText();
                    ic.setComposingText(aiText, 1);
                    ic.finishComposingText();
                } catch (Exception e) {
                }
            }

            @Override
            public void clearText() {
                try {
                    flushText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Relies on the caller having already set isLoading. If the page fails, loadPrologue undoes
     * the increment.
     */
    public void loadMoreData() {
        this.conIndex++;
        loadPrologue(mtype_id);
    }

    public void loadPrologue(int tid) {
        // Created on the calling (main) thread, so handleMessage runs there. It shows conDatas and
        // clears isLoading and the spinner whether or not the request succeeded.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                if (conAdapter != null) {
                    conAdapter.clear();
                    conAdapter.addAll(conDatas);
                    conAdapter.notifyDataSetChanged();
                }
                isLoading = false;
                refreshLayout.setRefreshing(false);
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                // token, salt and prologue_url are read from the initData current when the thread
                // starts.
                String token = initData.getString("token");
                String salt = initData.getString("salt");
                String url = initData.getString("prologue_url");
                boolean loaded = false;
                HttpURLConnection httpConnection = null;
                BufferedReader reader = null;
                try {
                    // 构建 POST 请求的 URL 编码数据
                    String postData = "page=" + conIndex + "&type_id=" + tid;
                    URL requestUrl = new URL(url);

                    if (requestUrl.getProtocol().toLowerCase().equals("https")) {
                        // Both branches end as an HttpURLConnection; the https branch only narrows
                        // the cast.
                        httpConnection = (HttpsURLConnection) requestUrl.openConnection();
                    } else {
                        httpConnection = (HttpURLConnection) requestUrl.openConnection();
                    }

                    // Seconds since the epoch, sent as the time header. key is
                    // AbstractNineGridLayout.md5 of time followed by salt, so a time of 1000 with
                    // salt s hashes "1000s".
                    String time = String.valueOf(System.currentTimeMillis() / 1000L);
                    String key = AbstractNineGridLayout.md5(time + salt);

                    httpConnection.setRequestProperty("token", token);
                    httpConnection.setRequestProperty("time", time);
                    httpConnection.setRequestProperty("key", key);
                    httpConnection.setRequestProperty("app", "keyboard");
                    httpConnection.setRequestMethod("POST");
                    httpConnection.setConnectTimeout(5000); // 设置连接超时时间
                    httpConnection.setReadTimeout(60000); // 设置读取超时时间

                    // 发送 POST 请求的数据
                    httpConnection.setDoOutput(true);
                    OutputStream os = httpConnection.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // 获取响应结果
                    int responseCode = httpConnection.getResponseCode();
                    // For an error status, getInputStream throws, which skips to the catch with
                    // loaded still false.
                    reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // The lines are joined without separators, which a single JSON document
                    // tolerates.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }

                    JSONObject jsonObject = JSON.parseObject(response.toString());
                    JSONArray datas = jsonObject.getJSONArray("data");
                    // An empty data array leaves conDatas unchanged, so an empty page 1 keeps
                    // showing the old rows.
                    if (datas.size() > 0) {
                        loaded = true;
                        // Page 1 replaces the list; any later page is appended to the rows already
                        // shown.
                        if (conIndex == 1) {
                            conDatas = datas;
                        } else {
                            conDatas.addAll(datas);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 关闭连接和读取流
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                    // A later page that failed or came back empty is asked for again next time.
                    if (!loaded && conIndex > 1) {
                        conIndex--;
                    }
                    // The message is always sent, even after an exception, so isLoading is always
                    // cleared again.
                    Message ms = Message.obtain();
                    handler.sendMessage(ms); // 直接发送 Message
                }
            }
        }).start();
    }

    @Override
    public View onCreateCandidatesView() {
        TextView textView = new TextView(getBaseContext());
        textView.setText("fdsfdsf");
        return textView;

    }


    /**
     * Every button handler below dims its view to half alpha and restores it after a short delay
     * as press feedback. This one calls ClipBoardUtil.backApp with the key "style".
     */
    public void logoClick(View view) {
        view.setAlpha(0.5f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        ClipBoardUtil.backApp(mContext,"style",0,"");
    }

    /**
     * Opens the system keyboard picker from inside the keyboard.
     */
    public void qieClick(View view) {
        view.setAlpha(0.5f);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        InputMethodManager manager = ((InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE));
        manager.showInputMethodPicker();

    }

    /**
     * Swaps the default panel for the second panel; hiBackClick swaps them back.
     */
    public void hiClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        defaultView.setVisibility(View.GONE);
        hiView.setVisibility(View.VISIBLE);
    }


    /**
     * Passes the first clipboard item's text to backApp as "float_search". An empty clipboard
     * sends "", and a first item with no text sends "null", because null + "" produces that
     * string.
     */
    public void memuClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 50);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        String clipBoardText = "";
        if (clipData != null && clipData.getItemCount() > 0) {
            // 获取剪贴板内容
            CharSequence text = clipData.getItemAt(0).getText();
            clipBoardText = text + "";
        }

        ClipBoardUtil.backApp(mContext,"float_search",0,clipBoardText);
    }

    public void setClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 50);
        ClipBoardUtil.backApp(mContext,"sort",0,"");
    }

    /**
     * Puts the clipboard's first text on copyTextBtn and on every style page. A first item without
     * text shows a toast, and an empty clipboard does nothing.
     */
    public void copyClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData != null && clipData.getItemCount() > 0) {
            // 获取剪贴板内容
            CharSequence text = clipData.getItemAt(0).getText();
            if (text != null) {
                copyTextBtn.setText(text.toString());
                myAdapter.setNeedAiText(text.toString());
            } else {
                Toast.makeText(this, "请粘贴Ta说的话", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * With a selection, committing "" replaces it; otherwise the one character before the cursor
     * is deleted. The long-press repeat on the back key calls this method too.
     */
    public void backClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);

        InputConnection inputConnection = getCurrentInputConnection();
        CharSequence selectedText = inputConnection.getSelectedText(0);

        if (selectedText == null) {
            // 没有选中文本，逐个字符删除
            inputConnection.deleteSurroundingText(1, 0);
        } else {
            // 有选中文本，删除选中文本
            inputConnection.commitText("", 1);
        }
    }

    /**
     * Same guarded reload of page 1 as the pull-to-refresh gesture.
     */
    public void refreshClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        if (!isLoading) {
            isLoading = true;
            conIndex = 1;
            loadPrologue(mtype_id);
        }

    }

    /**
     * The finally block resets the label and every page's text even when flushText throws, for
     * example when there is no input connection.
     */
    public void clearClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        try {
            flushText();
        } catch (Exception e) {

        } finally {
            copyTextBtn.setText("请粘贴Ta说的话");
            myAdapter.setNeedAiText("");
        }
    }

    /**
     * Clears the field in two passes. First, the selection from 0 to 1000 is replaced by a single
     * committed space. Then everything before the cursor, measured by its length, and everything
     * after it is deleted. Any failure, such as a null input connection, reaches the caller.
     */
    public void flushText() throws Exception {
        InputConnection inputConnection = getCurrentInputConnection();
        inputConnection.setSelection(0, 1000);
        inputConnection.finishComposingText();
        inputConnection.setComposingText(" ", 0);
        inputConnection.finishComposingText();

        CharSequence currentText = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        if (currentText != null) {
            // 获取当前文本的长度
            int textLength = currentText.length();
            // 清除当前所有输入内容
            inputConnection.deleteSurroundingText(textLength, Integer.MAX_VALUE);
        } else {
            inputConnection.deleteSurroundingText(0, Integer.MAX_VALUE);
        }
    }

    /**
     * Asks the current editor to perform the send action; only the actionId is passed to
     * performEditorAction.
     */
    public void sendClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                view.setAlpha(1f);
            }
        }, 100);
        InputConnection inputConnection = getCurrentInputConnection();
        EditorInfo info = new EditorInfo();
        info.actionId = EditorInfo.IME_ACTION_SEND;
        info.actionLabel = "发送";
        // 执行发送动作
        inputConnection.performEditorAction(info.actionId);
    }

    /**
     * Restores the default panel and hides the second panel.
     */
    public void hiBackClick(View view) {
        view.setAlpha(0.5f);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1f);
            }
        }, 100);
        defaultView.setVisibility(View.VISIBLE);
        hiView.setVisibility(View.GONE);
    }
}
