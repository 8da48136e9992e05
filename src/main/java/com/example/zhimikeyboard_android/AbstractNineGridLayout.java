package com.example.zhimikeyboard_android;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;

import com.alibaba.fastjson.JSONObject;
import com.dorvabex.gzfk.plugins.DefaultBtn;
import com.dorvabex.gzfk.plugins.FloatKeyboard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * One page of the keyboard's style grid: a DefaultBtn for each style, three to a row. Tapping a
 * style while pasted text is set asks "ai_url" (from mdata) for a reply to it in that style; the
 * button's image shows while it waits, and the reply goes to the callback (clearText, then
 * loadText). A failed request hands nothing on.
 */
public class AbstractNineGridLayout extends GridLayout {

    public JSONObject mdata;
    private String needAiText = "";
    private loadAiCallback mCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface loadAiCallback {
        void loadText(String aiText);

        void clearText();
    }

    public AbstractNineGridLayout(View view) {
        super(view.getContext());
        setColumnCount(3);
    }

    public void setItemList(List items) {
        removeAllViews();
        for (Object item : items) {
            JSONObject style = (JSONObject) item;
            DefaultBtn btn = new DefaultBtn(getContext());
            btn.tv.setText(style.getString("title"));
            btn.style_id = style.getIntValue("style_id");
            btn.custom_id = style.getIntValue("custom_id");
            btn.isAdd = false;
            btn.setOnClickListener(v -> loadAi(btn, style.getString("title")));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
            params.width = 0;
            params.setMargins(8, 8, 8, 8);
            addView(btn, params);
        }
    }

    public void setNeedAiText(String text) {
        needAiText = text;
    }

    public void setLoadAiCallback(loadAiCallback callback) {
        mCallback = callback;
    }

    private void loadAi(DefaultBtn btn, String title) {
        if (needAiText == null || needAiText.isEmpty()) {
            return;
        }
        String prompt = needAiText;
        btn.img.setVisibility(View.VISIBLE);
        new Thread(() -> {
            String reply = requestAi(prompt, title, btn.style_id, btn.custom_id);
            handler.post(() -> {
                btn.img.setVisibility(View.GONE);
                btn.answer = reply;
                if (reply != null && mCallback != null) {
                    mCallback.clearText();
                    mCallback.loadText(reply);
                }
            });
        }).start();
    }

    /**
     * Posts the same form fields as the floating window's AI request, with header app "keyboard";
     * the reply body, or null when the request fails.
     */
    private String requestAi(String prompt, String title, int styleId, int customId) {
        HttpURLConnection connection = null;
        try {
            int gender = mdata.containsKey("gender") ? mdata.getIntValue("gender") : 1;
            String data = "prompt=" + URLEncoder.encode(prompt, "UTF-8") + "&style=" + URLEncoder.encode(title, "UTF-8")
                    + "&gender=" + gender + "&style_id=" + styleId + "&custom_id=" + customId;
            String time = String.valueOf(System.currentTimeMillis() / 1000L);
            connection = (HttpURLConnection) new URL(mdata.getString("ai_url")).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("token", mdata.getString("token"));
            connection.setRequestProperty("time", time);
            connection.setRequestProperty("key", md5(time + mdata.getString("salt")));
            connection.setRequestProperty("app", "keyboard");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lowercase hex MD5 of the string's bytes, 32 characters; the floating window signs its requests
     * the same way.
     */
    public static String md5(String input) {
        return FloatKeyboard.md5(input);
    }
}
