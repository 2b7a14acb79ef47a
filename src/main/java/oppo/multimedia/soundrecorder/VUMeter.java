/*
 * Draws a scrolling bar history of recording level. While updates are on, each onDraw reads one
 * amplitude from the MaxAmplitudeSource. It scales that value to the range 0 to 1, stores it in a
 * 100-slot ring buffer, and paints columns of stacked blocks from that history. While
 * setIsNeedUpdate(true) holds, each draw schedules UpdateRunnable 100 ms later, which invalidates
 * the view and so starts the next draw. Turning updates off lets this loop end.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view to display volume.
 * 
 * {@hide}
 */
public final class VUMeter extends View {
	/**
	 * Supplies the latest peak amplitude; onDraw calls it at most once per frame, and only while
	 * updates are on.
	 */
	interface MaxAmplitudeSource{
        public int getMaxAmplitude();
    }

	private static final String TAG = "VUMeter";
    private float mCurrentDeviation;
	/**
	 * Ring buffer of scaled levels, each at most 1.0; mCurrentPosition marks the newest entry.
	 */
	public float[] mAmplitudeValue = new float[100];
    /**
     * Starts at -1 so that the first draw writes slot 0.
     */
    private int mCurrentPosition = -1; 
    
    private int mMeterBlockWidth;
    private int mMeterBlockHeight;
    private int mMeterBlockGap;
    private MaxAmplitudeSource mMaxAmplitudeSource;
    private Paint mPaint;
    private boolean mNeedUpdate = false;//该控件是否显示指示灯，false不显示，true显示
    private UpdateRunnable mUpdateRunnable;
    private Bitmap mMeter_bg;

    public VUMeter(Context context) {
        super(context);
        init(context);
    }

    public VUMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public void setMaxAmplitudeSource(MaxAmplitudeSource src) {
        mMaxAmplitudeSource = src;
    }
    
    private void init(Context context) {
        mCurrentDeviation = 0f;
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mNeedUpdate = false;
        mUpdateRunnable = new UpdateRunnable();
        
        Resources resource = context.getResources();
        mMeterBlockWidth = resource.getDimensionPixelSize(R.dimen.meter_block_width);
        mMeterBlockHeight= resource.getDimensionPixelSize(
                R.dimen.meter_block_height);
        mMeterBlockGap   = resource.getDimensionPixelSize(R.dimen.meter_block_gap);
    }
        
	@Override
    protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
		int deviation = 0;
        if (mMaxAmplitudeSource!= null && mNeedUpdate) {
            deviation = mMaxAmplitudeSource.getMaxAmplitude();
        }
		
		// Works out to deviation times 1.5 over 32768, so about two thirds of full scale fills the
		// meter: 21845 gives about 1.0 and 10923 about 0.5.
		float ratio = (float)(deviation)*150/(100*(1<<15));
        
        // Every draw advances the history by one slot and wraps from 99 back to 0, including draws
        // not started by the update loop.
        mCurrentPosition ++;
        if (mCurrentPosition >= mAmplitudeValue.length) {
            mCurrentPosition = 0;
        }
        if (ratio > 1.0) {
            ratio = 1.0f;
        }
        mAmplitudeValue[mCurrentPosition] = ratio;
        
        float width = getWidth();
        float height = getHeight();
        
        canvas.save();
        float margin_x = calculateMargin(width, mMeterBlockWidth, mMeterBlockGap);
        float margin_y = calculateMargin(height, mMeterBlockHeight, mMeterBlockGap);        
        
        float x = margin_x;
        float y = getHeight() - mMeterBlockHeight;
        // Starts at the newest sample; because x grows while i steps back, the leftmost column
        // shows the newest level.
        int i = mCurrentPosition;

        // Columns run right-to-left through the history, newest sample first
        while (x + mMeterBlockWidth < width) {
            // Blocks whose top y is at or above this value are left unpainted; with zero margins,
            // a height of 200 and a level of 0.25 give a peak of 150, so only blocks starting
            // below y 150 are drawn.
            float peak = (height - 2*margin_y)*(1-mAmplitudeValue[i]);
            int colorIndex=0;
            while (y >= 0) {
                
                if (y <= peak) {
                    mPaint.setColor(Color.BLACK);
                } else  {
					// colorIndex counts blocks from the bottom: the lowest block takes
					// vumeter_color_6, the next ones colors 5 down to 2, and the sixth and every
					// higher block vumeter_color_1.
					if (colorIndex == 0) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_6));
					} else if (colorIndex == 1) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_5));
					} else if (colorIndex == 2) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_4));
					} else if (colorIndex == 3) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_3));
					} else if (colorIndex == 4) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_2));
					} else if (colorIndex == 5) {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_1));
					} else {
						mPaint.setColor(getContext().getResources().getColor(R.color.vumeter_color_1));
					}
                    canvas.drawRect(x, y, x + mMeterBlockWidth, y + mMeterBlockHeight, mPaint);
                }
                colorIndex++;
                y -= mMeterBlockGap + mMeterBlockHeight;
            }
            // Wraps the read index from slot 0 to slot 99, so older samples continue from the end
            // of the buffer.
            if (i <= 0) {
                i = mAmplitudeValue.length - 1;
            } else {
                i--;
            }
            x += mMeterBlockWidth + mMeterBlockGap;
            // Resets to the bottom row before the next column is drawn.
            y = getHeight() - mMeterBlockHeight;
        }
        canvas.restore();
        if (mNeedUpdate) {
            // Removing first keeps at most one update pending, so extra draws do not pile up
            // redraw requests.
            removeCallbacks(mUpdateRunnable);
            postDelayed(mUpdateRunnable, 100);
        }
    }
	
	private float calculateMargin(float length, float width, float gap) {
	    return 0;
	}
    
    private class UpdateRunnable implements Runnable {
        public void run() {
            postInvalidate();
        }
    }
    
    /**
     * Turning updates on starts the redraw loop; turning them off stops new scheduling, and later
     * draws then record a level of 0.
     */
    public void setIsNeedUpdate(boolean need) {
        mNeedUpdate = need;
        if (mNeedUpdate) {
            postInvalidate();
        }
    }
    
    /**
     * Zeroes the history but leaves mCurrentPosition as it is, then redraws once; that draw itself
     * records one new sample.
     */
    public void clear() {
        for (int i = 0; i < mAmplitudeValue.length; i++) {
            mAmplitudeValue[i] = 0;
        }
        postInvalidate();
    }
    
}
