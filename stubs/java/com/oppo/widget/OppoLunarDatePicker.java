package com.oppo.widget;

import android.content.Context;
import android.widget.DatePicker;

/**
 * Stand-in for the phone vendor's lunar calendar date picker view: a plain DatePicker.
 */
public class OppoLunarDatePicker extends DatePicker {

    public OppoLunarDatePicker(Context context) {
        super(context);
    }
}
