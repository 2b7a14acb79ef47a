package com.oppo.statistics;

import android.content.Context;

/**
 * Stand-in for the phone vendor's usage-statistics service: the stand-in phone has
 * no such service, so nothing is recorded or sent.
 */
public class NearMeStatistics {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
