package com.dorvabex.gzfk.plugins;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Binds the "styles" array to DefaultBtn cells showing each "title". The cell at
 * FloatKeyboard.index is selected and shows its loading image while FloatKeyboard.Loading is set.
 */
public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

    private Context mContext;
    private JSONArray mData;
    private OnItemClickListener mListener;

    public CustomAdapter(Context context, JSONArray data, OnItemClickListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DefaultBtn btn = new DefaultBtn(mContext);
        btn.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) FloatKeyboard.dip2px(mContext, 36)));
        return new ViewHolder(btn);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = mData.getJSONObject(position);
        boolean selected = position == FloatKeyboard.index;
        holder.btn.tv.setText(item.getString("title"));
        holder.btn.setSelected(selected);
        holder.btn.img.setVisibility(selected && FloatKeyboard.Loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public DefaultBtn btn;

        public ViewHolder(DefaultBtn itemView) {
            super(itemView);
            btn = itemView;
            btn.setOnClickListener(v -> mListener.onItemClick(getAdapterPosition()));
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
