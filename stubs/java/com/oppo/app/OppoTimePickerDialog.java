/*
 * Wraps an OppoTimePicker preset to the given time and mode; OK reports the picker's hour and
 * minute to the listener, and Cancel only closes.
 */
package com.oppo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.oppo.widget.OppoTimePicker;

/**
 * Stand-in for the phone vendor's time picker dialog: a dialog holding an OppoTimePicker
 * whose OK button hands the picked time to the listener.
 */
public class OppoTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnTimeSetListener {
        void onTimeSet(OppoTimePicker view, int hourOfDay, int minute);
    }

    private final OppoTimePicker mPicker;
    private final OnTimeSetListener mListener;

    public OppoTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay,
            int minute, boolean is24HourView) {
        super(context);
        mListener = listener;
        mPicker = new OppoTimePicker(context);
        mPicker.setIs24HourView(is24HourView);
        mPicker.setHour(hourOfDay);
        mPicker.setMinute(minute);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    public void onClick(DialogInterface dialog, int which) {
        mListener.onTimeSet(mPicker, mPicker.getHour(), mPicker.getMinute());
    }
}
