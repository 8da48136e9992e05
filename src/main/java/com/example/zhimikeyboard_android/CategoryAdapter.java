package com.example.zhimikeyboard_android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Lists the opening-line categories by "title"; once one is tapped (setClick), the current item is
 * highlighted.
 */
public class CategoryAdapter extends ArrayAdapter<Object> {

    private int currentItem = 0;
    private boolean click = false;

    public CategoryAdapter(Context context, int resource, JSONArray data) {
        super(context, resource, data);
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public void setClick(boolean click) {
        this.click = click;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(((JSONObject) getItem(position)).getString("title"));
        view.setBackgroundColor(click && position == currentItem ? 0xFFFFCDD2 : Color.TRANSPARENT);
        return view;
    }
}
