package com.oppo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.oppo.widget.OppoDatePicker;
import com.oppo.widget.OppoLunarDatePicker;

/**
 * Stand-in for the phone vendor's date picker dialog: a dialog holding an OppoDatePicker
 * whose OK button hands the picked date to the listener.
 */
public class OppoDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(OppoDatePicker view, int year, int monthOfYear, int dayOfMonth);

        void onLunarDateSet(OppoLunarDatePicker view, int year, int monthOfYear, int dayOfMonth,
                boolean isLeapMonth);
    }

    private final OppoDatePicker mPicker;
    private final OnDateSetListener mListener;

    // lunar: show the lunar calendar; the stand-in has only the plain one
    public OppoDatePickerDialog(Context context, OnDateSetListener listener, int year,
            int monthOfYear, int dayOfMonth, boolean lunar) {
        super(context);
        mListener = listener;
        mPicker = new OppoDatePicker(context);
        mPicker.updateDate(year, monthOfYear, dayOfMonth);
        setView(mPicker);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    public void onClick(DialogInterface dialog, int which) {
        mPicker.clearFocus();
        mListener.onDateSet(mPicker, mPicker.getYear(), mPicker.getMonth(), mPicker.getDayOfMonth());
    }
}
