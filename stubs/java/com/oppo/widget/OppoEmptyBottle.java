package com.oppo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the phone vendor's empty-list picture: shows the given message.
 */
public class OppoEmptyBottle extends TextView {

    public OppoEmptyBottle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setMessage(int resId) {
        setText(resId);
    }

    // light text on a deep background, dark text otherwise
    public void useDeepColorStyle(boolean deep) {
        setTextColor(deep ? Color.WHITE : Color.DKGRAY);
    }

    // the picture has no animation here
    public void startAnim() {
    }
}
