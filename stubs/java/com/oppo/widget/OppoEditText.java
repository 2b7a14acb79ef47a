package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the phone vendor's edit text: a plain EditText.
 */
public class OppoEditText extends EditText {

    public OppoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
