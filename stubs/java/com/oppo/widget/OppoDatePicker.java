package com.oppo.widget;

import android.content.Context;
import android.widget.DatePicker;

/**
 * Stand-in for the phone vendor's date picker view: a plain DatePicker.
 */
public class OppoDatePicker extends DatePicker {

    public OppoDatePicker(Context context) {
        super(context);
    }
}
