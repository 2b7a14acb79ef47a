/*
 * Builds a settings row whose widget area holds stop-time date and time fields, and passes taps on
 * those fields to a listener whose type comes from TimingStartPreference. The row view is created
 * once and cached. Each bind looks the text views up again and routes their clicks to this object.
 * It then lets the listener fill them through its onBindView callback.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

public class TimingStopPreference extends Preference implements OnClickListener {
    private TextView mDateTextView;
    private TextView mTimeTextView;
    private static final String TAG = "TimingStopPreference";
    /**
     * Cached row view; once set, every later onCreateView call returns it unchanged, whatever
     * parent is passed.
     */
    private View mView = null;
    private TimingStartPreference.onClickListener mOnClickListener = null;

    public TimingStopPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.timing_recorder_stop_row);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        if (mView == null) {
            mView = super.onCreateView(parent);
            Log.v(TAG, "onCreateView\t ");
            if (mView != null) {
                // Clears any listener on the row root, so taps are routed only by the child views
                // wired here and in onBindView.
                mView.setOnClickListener(null);
                View widgetView = mView.findViewById(R.id.timing_stop);
                if (widgetView != null) {
                    widgetView.setClickable(true);
                    widgetView.setOnClickListener(this);
                }
            }
        }
        return mView;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Log.v(TAG, "onBindView\t ");
        mDateTextView = (TextView) view.findViewById(R.id.timing_date_stop);
        if (mDateTextView != null) {
            mDateTextView.setClickable(true);
            mDateTextView.setOnClickListener(this);
        }
        mTimeTextView = (TextView) view.findViewById(R.id.timing_time_stop);
        if (mTimeTextView != null) {
            mTimeTextView.setClickable(true);
            mTimeTextView.setOnClickListener(this);
        }
        // Runs after the text views are wired, so the listener can already reach them through the
        // getters below.
        if (mOnClickListener != null) {
            mOnClickListener.onBindView(view);
        }
    }

    /**
     * Null until the first bind, or when the bound layout has no such view.
     */
    public TextView getDateTextView() {
        return mDateTextView;
    }

    public TextView getTimeTextView() {
        return mTimeTextView;
    }

    public void setOnClickListener(TimingStartPreference.onClickListener o) {
        mOnClickListener = o;
    }

    public void onClick(View v) {
        // Taps are dropped while no listener is set; the tapped view is passed on so the listener
        // can tell the date field from the time field.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

}
