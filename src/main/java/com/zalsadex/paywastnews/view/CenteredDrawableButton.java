/*
 * Builds a frame that holds one centred TextView whose text, colour, size, left drawable and
 * drawable padding all come from the CenteredDrawableButton styleable attributes, read once in
 * init. The frame only places that child in its middle, so the drawable and the text stay together
 * as one centred group.
 */
package com.zalsadex.paywastnews.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsadex.paywastnews.R;

public class CenteredDrawableButton extends FrameLayout {
    private TextView textView;

    public CenteredDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CenteredDrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        Resources resources = getResources();
        TypedArray typedArray = resources.obtainAttributes(attrs, R.styleable.CenteredDrawableButton);

        // Attribute indices: 0 drawable, 1 drawable padding, 2 text, 3 text color, 4 text size
        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setText(typedArray.getString(2));
        // Without a text colour attribute the TextView keeps its default colours.
        textView.setTextColor(typedArray.hasValue(3) ? typedArray.getColorStateList(3) : textView.getTextColors());
        // getDimensionPixelSize already returns pixels, so the size is applied as COMPLEX_UNIT_PX;
        // without the attribute the fallback is 16 pixels, not 16 sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, typedArray.getDimensionPixelSize(4, 16));
        textView.setCompoundDrawablesWithIntrinsicBounds(typedArray.getDrawable(0), null, null, null);
        textView.setCompoundDrawablePadding(typedArray.getDimensionPixelSize(1, resources.getDimensionPixelSize(R.dimen.centered_drawable_button_default_text_size)));

        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(textView, layoutParams);

        // Recycled only after every attribute has been read, since the array may not be used after
        // recycle.
        typedArray.recycle();
    }

    /**
     * Takes a string resource id and replaces whatever text the attributes gave the inner
     * TextView.
     */
    public void setText(int text) {
        textView.setText(text);
    }
}
