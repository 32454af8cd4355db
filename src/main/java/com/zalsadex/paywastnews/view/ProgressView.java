/*
 * A full-size overlay with a centred spinner on a translucent black background that consumes every
 * touch, blocking interaction with what lies beneath while it is shown. All three constructors run
 * the same init.
 */
package com.zalsadex.paywastnews.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressView extends FrameLayout {
    public ProgressView(Context context) {
        super(context);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        LayoutParams wrapContentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        wrapContentParams.gravity = Gravity.CENTER;
        addView(new ProgressBar(context), wrapContentParams);
        // The leading aa byte is the alpha, about two-thirds opaque, so content below stays
        // faintly visible.
        setBackgroundColor(Color.parseColor("#aa000000"));
        // Swallow all touches so views underneath stay unreachable while loading
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true marks each event as handled, so it never reaches a view behind.
                return true;
            }
        });
    }
}
