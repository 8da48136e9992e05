/*
 * Pages a JSON "styles" list into nine-item grids for a RecyclerView. The constructor cuts the
 * list into at most three pages, and each bound holder's AbstractNineGridLayout receives its page,
 * the shared data object and the current prompt. Text callbacks from every grid are forwarded to
 * the single loadAiCallback set on the adapter, and setNeedAiText rebinds all pages with a new
 * prompt.
 */
package com.dorvabex.gzfk.plugins;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    /**
     * Each entry is one page; pages are subList views of the styles array, not copies.
     */
    private List<List> items;
    private JSONObject mdata;
    private String mprompt;
    private GridViewHolder lastHolder;
    private loadAiCallback maiCallback;

    public void setLoadAiCallback(loadAiCallback  mCallback) {
        this.maiCallback = mCallback;
    }

    public GridAdapter(JSONObject data) {
        mdata = data;
        List<List> mlist = new ArrayList<>();

        JSONArray mstyles = data.getJSONArray("styles");

        // A list of 20 gives pages [0,9), [9,18) and [18,20). Any list longer than 18 puts
        // everything from index 18 on into the third page, so 30 styles give a third page of 12.
        if (mstyles.size()>9) {
            mlist.add(mstyles.subList(0,9));
            if (mstyles.size()>18) {
                mlist.add(mstyles.subList(9,18));
                mlist.add(mstyles.subList(18,mstyles.size()));
            } else {
                mlist.add(mstyles.subList(9,mstyles.size()));
            }
        } else {
            // Nine or fewer styles, including none, make a single page, so getItemCount is at
            // least 1.
            mlist.add(mstyles);
        }


        items = mlist;
    }

    @NonNull
    @Override
    public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);


        // lastHolder holds only the most recently created holder. setNeedAiText rebinds every page
        // instead, so each one gets the new prompt.
        lastHolder = new GridViewHolder(view, mdata);

        // Each grid forwards to whatever callback is set when an event fires, so setLoadAiCallback
        // may be called before or after holders exist; events are dropped while it is null.
        lastHolder.layout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback (){
            @Override
            public void loadText(String mtext){
                if (maiCallback!=null) {
                    maiCallback.loadText(mtext);
                }
            }
            @Override
            public void clearText(){
                if (maiCallback!=null) {
                    maiCallback.clearText();
                }
            }
        });




        return lastHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
        List l = items.get(position);

        holder.layout.setItemList(l);

        // Null until setNeedAiText is first called.
        holder.layout.setNeedAiText(mprompt);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {

        AbstractNineGridLayout layout;

        public GridViewHolder(@NonNull View itemView, JSONObject data) {
            super(itemView);
            layout = itemView.findViewById(R.id.base_view);
            // Every holder receives the same JSONObject reference, not a copy.
            layout.mdata = data;

        }
    }

    public void setNeedAiText (String str) {
        mprompt = str;
        // Rebinds every page, so each grid gets the new prompt.
        notifyDataSetChanged();
    }

    public interface loadAiCallback {

        void loadText(String str);

        void clearText();
    }

}
