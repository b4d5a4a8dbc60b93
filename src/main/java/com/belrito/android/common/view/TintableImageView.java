package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose drawable takes the tint of the view state (android:tint with
 * a color state list), so the group indicators follow the pressed/selected row.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context) {
        super(context);
    }

    /**
     * Adds nothing to ImageView. Layout attributes, including any tint, are passed to ImageView
     * unchanged.
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
