/*
 * A custom seek bar view that draws a background track, a progress fill and a thumb, and reports
 * drags to an OnSeekBarChangeListener. mProgress holds the fill length in pixels from the track
 * start, which sits one margin in from each side; mUserProgress holds the same position on the
 * 0..mMax scale. setProgress converts scale to pixels for callers, while touch events move the
 * pixels and onProgressChanged converts them back for the listener. The fill and thumb appear only
 * when setState has set a state other than STATE_NORMAL.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MySeekBar extends View{

    private final static int STATE_NORMAL   = 0;

    private static String TAG = "MySeekBar";
   
    private Drawable mDrawable;
    private Drawable mProgressBitmap;
    private Drawable mProgressBg;
   
    private float mfLastPosX;
    private float mfLastPosY;
   
    private Rect mSelfRect = new Rect();
   
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
   
    private int mMax;
    private int mProgress = 100;
    private int mUserProgress;
    private int mState;
    private int mLayoutMargin;
    private int mProgressHeight;
    private int mThumbWidth;

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MySeekBar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // getWidth() is still 0 while the view is being built, so setMax must supply a positive
        // max before setProgress divides by it.
        mMax = getWidth();

        Resources res = context.getResources();

        mProgressBg  = res.getDrawable(R.drawable.progressbar_bg_full);
        mProgressBitmap  = res.getDrawable(R.drawable.progressbar_progress_full);

        mDrawable = res.getDrawable(R.drawable.seek_thumb_normal);
        // The thumb is drawn as a square with this side length, so its height serves as both width
        // and height.
        mThumbWidth = mDrawable.getIntrinsicHeight();

        mProgressHeight = mProgressBg.getIntrinsicHeight();
        mLayoutMargin = res.getDimensionPixelSize(R.dimen.seekbar_layout_margin);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: width 400, height 50, margin 20 and track height 10 give track bounds (20, 20,
        // 380, 30), centred vertically.
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // draw bg at the first
        mProgressBg.setBounds(mLayoutMargin            , (viewHeight - mProgressHeight) / 2, 
                              viewWidth - mLayoutMargin, (mProgressHeight + viewHeight) / 2);
        mProgressBg.draw(canvas);

        switch(mState) {
            case STATE_NORMAL:
                super.onDraw(canvas);
                break;
            default :
                if(mProgressBitmap != null && mProgressBg != null) {
                    // The fill runs from the left margin to mProgress pixels past it, and the
                    // thumb is centred on the fill's right end.
                    mProgressBitmap.setBounds(mLayoutMargin                     , (viewHeight - mProgressHeight) / 2, 
                                              mProgress + mLayoutMargin         , (mProgressHeight + viewHeight) / 2);
                    mProgressBitmap.draw(canvas);

                  
                    mDrawable.setBounds(mProgress + mLayoutMargin - mThumbWidth / 2 , (viewHeight - mThumbWidth) / 2, 
                                        mProgress + mLayoutMargin + mThumbWidth / 2 , (mThumbWidth + viewHeight) /2 );
                    mDrawable.draw(canvas);
                }
                super.onDraw(canvas);
                break;
        }
    }


    public void setMax(int aMax) {
        mMax = aMax;
    }

    public void setProgress(int aProgress) {
        if(aProgress < 0){
            return;
        }

        if(aProgress >= mMax) {
            aProgress = mMax;
        }

        // Example: width 400 and margin 20 give a 360-pixel track; with max 1000, progress 250
        // maps to 360*250/1000 = 90 pixels. The product is computed in int and wraps once it
        // passes Integer.MAX_VALUE.
        mProgress = (getWidth() - mLayoutMargin * 2) * aProgress / mMax;
        mUserProgress = aProgress;
        invalidate();
    }

    // =======================================================================
    // = SeekBar.OnSeekBarChangeListener
    // =======================================================================

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

    void onStartTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }

    void onProgressChanged() {
        if (mOnSeekBarChangeListener != null) {
             // current progress needs to be in [0, max].
          mUserProgress = mProgress * mMax / (getWidth() - mLayoutMargin * 2);
          mOnSeekBarChangeListener.onProgressChanged(this, mUserProgress, true);
        }
    }

    void onStopTrackingTouch() {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }

    // =======================================================================
    // = member TouchEvent
    // =======================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onStartTrackingTouch();
            getHitRect(mSelfRect);
            DebugUtil.Logv(TAG, "left ==" + mSelfRect.left);
            mfLastPosX = event.getX();
            mfLastPosY = event.getY();
            DebugUtil.Logv(TAG, "action down x ==" + mfLastPosX + " Y= " + mfLastPosY);
            DebugUtil.Logv(TAG, "action down progress ==" + mProgress);
      
            // On a press, the fill jumps to the touch point: x = 110 with margin 20 gives 90
            // pixels.
            mProgress = (int) mfLastPosX - mLayoutMargin; // the track starts one margin in
            setProgressInternal();
            onProgressChanged();
            break;

        case MotionEvent.ACTION_MOVE:
            // Moves add the change in x since the last event, so the fill follows relative drags
            // rather than the finger's absolute position.
            mProgress += (int) (event.getX() - mfLastPosX);
            DebugUtil.Logv(TAG, "action move progress ==" + mProgress);
            mfLastPosX = event.getX();
            mfLastPosY = event.getY();
            setProgressInternal();
            onProgressChanged();
            break;

        case MotionEvent.ACTION_UP :
            // The final delta is applied and clamped, but the listener gets only
            // onStopTrackingTouch for it, with no onProgressChanged.
            mProgress += (int) (event.getX() - mfLastPosX);
            setProgressInternal();
            onStopTrackingTouch();
            break;

        case MotionEvent.ACTION_CANCEL:
            setProgressInternal();
            onStopTrackingTouch();
            break;

        default:
            break;
        }

        // Returning true while enabled keeps the rest of the gesture coming to this view.
        return true;
    }

    void setProgressInternal() {

        if(mProgress <= 0) {
            mProgress = 0;
        } 
        // Near the right end, the fill snaps to the full track. With width 400, margin 20 and
        // thumb 30, the threshold is 350, and any value from there up becomes 360.
        if(mProgress >= getWidth() - mLayoutMargin - mThumbWidth ) {
            mProgress = getWidth() - mLayoutMargin * 2;
        }
        invalidate();
    }

    /**
     * Set seek bar handler to be draw in unpress state or pressed state
     * 通过这个函数设置状态
     */
    public void setState(int state) {
        DebugUtil.Logv(TAG, "setState\t state=" + state);

        // This only stores the state and does not invalidate, so the change shows on the next
        // redraw.
        mState = state;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(MySeekBar seekBar);

        void onStopTrackingTouch(MySeekBar seekBar);
    }
}
