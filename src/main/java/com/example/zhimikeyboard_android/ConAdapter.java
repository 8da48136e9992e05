package com.example.zhimikeyboard_android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Lists opening lines by their "content".
 */
public class ConAdapter extends ArrayAdapter<Object> {

    public ConAdapter(Context context, int resource, JSONArray data) {
        super(context, resource, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(((JSONObject) getItem(position)).getString("content"));
        return view;
    }
}
