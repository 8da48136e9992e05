/*
 * Turns the "styles" array of a JSON config into ViewPager pages. Each page is an
 * AbstractNineGridLayout that holds one slice of styles and the whole config. The pager asks
 * getCount, instantiateItem and destroyItem for pages by position, and each page view serves as
 * its own key object. Text chosen on a page travels from the page callback through this adapter to
 * the callback set with setLoadAiCallback. setNeedAiText pushes text the other way, to every page.
 */
package com.example.zhimikeyboard_android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter extends PagerAdapter {

    /**
     * Pages in display order, built once in the constructor; the positions the pager passes in
     * index this list.
     */
    List<View> mListView = new ArrayList<>();
    private loadAiCallback maiCallback;

    public interface loadAiCallback {
        void loadText(String aiText);

        void clearText();
    }

    public MyAdapter(JSONObject mdata, Context context, View mview) {
        // Split the styles into pages of at most nine items (three pages max)
        List<List> list = new ArrayList<>();
        JSONArray styles = mdata.getJSONArray("styles");
        // Worked slices: 5 styles give one page of 5, and 12 give pages of 9 and 3. 30 give 9, 9
        // and 12, because the third slice takes everything from index 18 onward.
        if(styles.size() > 9){
            list.add(styles.subList(0,9));
            if(styles.size() > 18){
                list.add(styles.subList(9,18));
                list.add(styles.subList(18,styles.size()));
            }else{
                list.add(styles.subList(9,styles.size()));
            }
        }else{
            list.add(styles);
        }

        for (int i = 0; i < list.size(); i++) {
            List items = list.get(i);
            AbstractNineGridLayout layout = new AbstractNineGridLayout(mview);
            layout.setItemList(items);
            layout.mdata = mdata;
            mListView.add(layout);
            // The anonymous callback reads maiCallback when it fires, not when it is built. A
            // callback set after construction therefore still receives every page's text, and
            // until one is set the events are dropped.
            layout.setLoadAiCallback(new AbstractNineGridLayout.loadAiCallback() {
                @Override
                public void loadText(String aiText) {
                    if (maiCallback != null) {
                        maiCallback.loadText(aiText);
                    }
                }

                @Override
                public void clearText() {
                    if (maiCallback != null) {
                        maiCallback.clearText();
                    }
                }
            });
        }
    }



    public void setLoadAiCallback(loadAiCallback maiCallback) {
        this.maiCallback = maiCallback;
    }

    @Override
    public int getCount() {
        return mListView.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(mListView.get(position));
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inserted at index 0 and returned as the key itself, which isViewFromObject
        // matches by identity.
        container.addView(mListView.get(position),0);
        return mListView.get(position);
    }

    public void setNeedAiText(String text){
        for (int i = 0; i < mListView.size(); i++) {
            AbstractNineGridLayout layout = (AbstractNineGridLayout) mListView.get(i);
            // The cast holds because the constructor only ever adds AbstractNineGridLayout pages.
            layout.setNeedAiText(text);
        }
    }
}
