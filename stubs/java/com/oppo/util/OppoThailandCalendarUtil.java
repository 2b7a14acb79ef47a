package com.oppo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Stand-in for the phone vendor's regional calendar date formatting: formats as the
 * phone's own date and time settings say (android.text.format.DateFormat).
 */
public class OppoThailandCalendarUtil {

    public static class OppoAndroidDateFormat {

        public static java.text.DateFormat getDateFormat(Context context) {
            return DateFormat.getDateFormat(context);
        }

        public static java.text.DateFormat getTimeFormat(Context context) {
            return DateFormat.getTimeFormat(context);
        }

        public static CharSequence oppoFormat(CharSequence inFormat, Date inDate) {
            return DateFormat.format(inFormat, inDate);
        }
    }
}
