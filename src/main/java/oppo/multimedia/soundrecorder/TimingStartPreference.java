/*
 * Shows the plan's start date and time as a preference row whose widget layout holds two clickable
 * text views. Clicks on them, and each bind of the row, are passed on to one registered listener,
 * which the timing settings screen sets to itself.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Description: Timer start preference
 */

public class TimingStartPreference extends Preference implements View.OnClickListener {
    private static final String TAG = "TimingStartPreference";

    /**
     * Receives clicks on the date and time views, plus a call after each bind once those views
     * have been looked up.
     */
    public interface onClickListener {
        public void onClick(View v);

        public void onBindView(View view);
    }

    private View mView = null;
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private onClickListener mOnClickListener = null;

    public TimingStartPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.timing_recorder_start_row);
    }

    /**
     * The row view is created once and reused. Its own click listener is cleared, and clicks on
     * the timing_start widget area are forwarded to the listener instead.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {

        if (mView == null) {
            mView = super.onCreateView(parent);
            Log.v(TAG, "onCreateView\t ");
            if (mView != null) {
                mView.setOnClickListener(null);
                View widgetView = mView.findViewById(R.id.timing_start);
                if (widgetView != null) {
                    widgetView.setClickable(true);
                    widgetView.setOnClickListener(this);
                }
            }
        }

        return mView;
    }

    /**
     * The text views are looked up again on every bind. The listener is told last, so its getter
     * calls return the views just found.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Log.v(TAG, "onBindView\t ");
        mDateTextView = (TextView) view.findViewById(R.id.timing_date_start);
        if (mDateTextView != null) {
            mDateTextView.setClickable(true);
            mDateTextView.setOnClickListener(this);
        }

        mTimeTextView = (TextView) view.findViewById(R.id.timing_time_start);
        if (mTimeTextView != null) {
            mTimeTextView.setClickable(true);
            mTimeTextView.setOnClickListener(this);
        }
       
        if (mOnClickListener != null) {
            mOnClickListener.onBindView(view);
        }
    }

    /**
     * Returns null until the row has been bound.
     */
    public TextView getDateTextView() {
        return mDateTextView;
    }

    public TextView getTimeTextView() {
        return mTimeTextView;
    }

    public void setOnClickListener(onClickListener listener) {
        mOnClickListener = listener;
    }


    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

}
