/*
 * Shows a fastjson array of objects as list_item2 rows: each row displays the object's "content"
 * text and one of two gender icons chosen from its "gender" number. Taps on a row's List_copy view
 * go to the listener together with that row's adapter position.
 */
package com.dorvabex.gzfk.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class CustomAdapter2 extends RecyclerView.Adapter<CustomAdapter2.ViewHolder> {

    /**
     * Read by position in onBindViewHolder and sized in getItemCount, so it must be non-null.
     */
    private JSONArray mData;
    private OnItemClickListener mListener;

    public CustomAdapter2(JSONArray data, OnItemClickListener listener) {
        mData = data;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        JSONObject item = mData.getJSONObject(position);
        holder.mTextView.setText(item.getString("content"));
        // Only a gender of 2 selects gender2; any other number shows gender1.
        if (item.getInteger("gender")==2) {
            holder.imageView.setImageResource(R.mipmap.gender2);
        } else {
            holder.imageView.setImageResource(R.mipmap.gender1);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTextView;
        public ImageView imageView;
        /**
         * Only this child view, not the whole row, receives the click listener.
         */
        public LinearLayout List_copy;

        public ViewHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.item_name);
            imageView = itemView.findViewById(R.id.imageView);
            List_copy = itemView.findViewById(R.id.List_copy);
            List_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time rather than at bind time, so the index follows later
                    // inserts or removals; it can be RecyclerView.NO_POSITION (-1) while the
                    // holder is not laid out, and it is passed on as is.
                    int position = getAdapterPosition();
                    mListener.onItemClick2(position);
                }
            });
        }

    }

    public interface OnItemClickListener {
        void onItemClick2(int position);
    }

}
