package com.oppo.widget;

import android.content.Context;
import android.widget.TimePicker;

/**
 * Stand-in for the phone vendor's time picker view: a plain TimePicker.
 */
public class OppoTimePicker extends TimePicker {

    public OppoTimePicker(Context context) {
        super(context);
    }
}
