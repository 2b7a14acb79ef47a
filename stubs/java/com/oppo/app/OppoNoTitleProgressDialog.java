package com.oppo.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the phone vendor's progress dialog without a title: a plain ProgressDialog.
 */
public class OppoNoTitleProgressDialog extends ProgressDialog {

    public OppoNoTitleProgressDialog(Context context) {
        super(context);
    }
}
