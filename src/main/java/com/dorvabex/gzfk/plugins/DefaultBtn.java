/*
 * Builds a centred, red-backed horizontal button in code, with a hidden 40×40 frame-animated image
 * followed by a black text label that starts as "➕". The public fields are plain state slots that
 * this class itself never reads.
 */
package com.dorvabex.gzfk.plugins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

public class DefaultBtn extends LinearLayout {

    public TextView tv;
    public ImageView img;

    public int style_id = 0;
    public int custom_id = 0;

    public String answer;
    public String emoji = "";
    public int httpCode = 0;
    public boolean isAdd = true;

    public DefaultBtn (Context context) {
        this(context, null);
    }

    public DefaultBtn (Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultBtn (Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The background comes from a drawable resource, so any style passed through defStyleAttr
        // is overridden for the background.
        this.setBackground(this.getResources().getDrawable(R.drawable.button_red_style));
        this.setGravity(Gravity.CENTER);

        img = new ImageView(context);
        // These sizes are raw pixels, not dp, so the icon looks smaller on denser screens.
        img.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        // Hidden at first; callers show it by switching img to VISIBLE while the animation keeps
        // running.
        img.setVisibility(View.GONE);
        this.addView(img);

        // The cast requires frame_animation to be a frame animation-list; any other drawable type
        // throws ClassCastException here.
        AnimationDrawable animationDrawable = (AnimationDrawable) this.getResources().getDrawable(R.drawable.frame_animation);
        animationDrawable.start();
        img.setImageDrawable(animationDrawable);


        tv = new TextView(context);
        tv.setTextColor(Color.BLACK);
        tv.setText("➕");
        this.addView(tv);
    }

}
