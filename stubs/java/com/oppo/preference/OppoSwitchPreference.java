package com.oppo.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * Stand-in for the phone vendor's switch preference: a plain SwitchPreference.
 */
public class OppoSwitchPreference extends SwitchPreference {

    public OppoSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
