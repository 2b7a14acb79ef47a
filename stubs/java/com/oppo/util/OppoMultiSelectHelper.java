package com.oppo.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;

import com.oppo.widget.OppoOptionMenuBar;

/**
 * Stand-in for the phone vendor's multi-select helper: runs the activity's action mode
 * for a multiple-choice list and slides a row's check box in (ends VISIBLE) or out
 * (ends GONE).
 */
public class OppoMultiSelectHelper {
    private Activity mActivity;
    private ActionMode mActionMode;

    public OppoMultiSelectHelper(Activity activity, OppoOptionMenuBar menuBar) {
        mActivity = activity;
    }

    public void startActionMode(ActionMode.Callback callback) {
        mActionMode = mActivity.startActionMode(callback);
    }

    public void finishActionMode() {
        ActionMode mode = mActionMode;
        mActionMode = null;
        if (mode != null) {
            mode.finish();
        }
    }

    // drops the activity; an action mode still open ends with the activity's window
    public void recycle() {
        mActionMode = null;
        mActivity = null;
    }

    public static Animator makeRightIn(Context context, final View view) {
        Animator a = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, slide(context), 0);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        return a;
    }

    public static Animator makeRightOut(Context context, final View view) {
        Animator a = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, slide(context));
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                view.setTranslationX(0);
            }
        });
        return a;
    }

    public void startRightAnimation(Animator animator) {
        animator.start();
    }

    private static float slide(Context context) {
        return 48 * context.getResources().getDisplayMetrics().density;
    }
}
