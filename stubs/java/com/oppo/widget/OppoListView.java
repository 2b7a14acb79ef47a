/*
 * In multiple-choice mode with a listener set, each move onto a row other than the last one
 * reported goes to the listener once a down lands on a row; every touch still reaches ListView.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the phone vendor's list view: a ListView that, in multiple-choice
 * mode, tells its listener of each row a finger slides onto.
 */
public class OppoListView extends ListView {

    public interface ScrollMultiChoiceListener {
        void onItemTouch(int position, View view);
    }

    private ScrollMultiChoiceListener mScrollListener;
    private int mTouched = INVALID_POSITION;

    public OppoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // over-scroll bounce is appearance only
    public void setSpringEnabled(boolean enabled) {
    }

    public void setScrollMultiChoiceListener(ScrollMultiChoiceListener listener) {
        mScrollListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChoiceMode() == CHOICE_MODE_MULTIPLE && mScrollListener != null) {
            int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouched = pos;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pos != INVALID_POSITION
                    && mTouched != INVALID_POSITION && pos != mTouched) {
                mTouched = pos;
                mScrollListener.onItemTouch(pos, getChildAt(pos - getFirstVisiblePosition()));
            }
        }
        return super.onTouchEvent(ev);
    }
}
