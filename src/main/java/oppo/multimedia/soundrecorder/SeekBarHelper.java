/*
 * Keeps a seek bar and two time labels in step with a media player. rebind attaches a player and
 * installs a seek listener, and setState starts or stops a self-reposting handler message that
 * polls the player position every 100 ms while playing. updateProgress maps that position onto a 0
 * to 1000 scale. During a drag, the pending target in mSeekTo replaces the player position and is
 * applied with seekTo on release, while reset zeroes the display and cancels polling.
 */
package oppo.multimedia.soundrecorder;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.oppo.media.MediaPlayer;

public class SeekBarHelper
{
    protected static final String TAG = "SeekBarHelper";
    /**
     * This is the fixed seek bar range: progress is position divided by duration times 1000, so
     * 1000 marks the end of the track.
     */
    private static final int PROGRESS_MAX = 1000;
    private static final String TIME_TEMPLATE = "%02d:%02d:%02d";

    private int mState;
    private boolean mIsTracking = false;
    private long mDuration = 0;
    /**
     * The handler is created without a Looper argument, so it runs on the thread that constructs
     * this helper, and every polled view update happens there.
     */
    private MyHandler mHandler = new MyHandler();
    private MediaPlayer mMediaPlayer;
    private int mSeekTo;
    private ProgressView mProgressView;

    public SeekBarHelper(ProgressView view)
    {
        mProgressView = view;
        reset();
    }

    
    public void reset()
    {
        mHandler.removeMessages(0);
        if (mProgressView == null)
        {
            return;
        }
        
        if (mProgressView._seekBar != null)
        {
            mDuration = 0;

            mProgressView._seekBar.setMax(PROGRESS_MAX);
            mProgressView._seekBar.setProgress(0);
        }
        if (mProgressView._textCurrent != null)
        {
            mProgressView._textCurrent.setText("00:00:00");
        }
        if (mProgressView._textDuration != null)
        {
            mProgressView._textDuration.setText("00:00:00");
        }
    }

    /**
     * Drops the milliseconds, then splits into hours, minutes and seconds: 3723000 ms gives 3723
     * s, which formats as "01:02:03".
     */
    private String getString(long miliseconds)
    {
        int seconds = (int) (miliseconds / 1000);

        return String.format(
            TIME_TEMPLATE,
            seconds / 3600,
            (seconds / 60) % 60,
            seconds % 60
        );
    }

    /**
     * Needs a non-null seek bar and player. mDuration is read once here and is used by every later
     * progress and seek calculation.
     */
    public void rebind(ProgressView progressStruct, MediaPlayer player)
    {
        mProgressView = progressStruct;
        mMediaPlayer = player;

        progressStruct._seekBar.setMax(PROGRESS_MAX);
        progressStruct._seekBar.setProgress(0);
        
        mDuration = player.getDuration();
        mIsTracking = false;
        
        
        progressStruct._seekBar.setOnSeekBarChangeListener(new MySeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser)
            {
            	if (fromUser)
            	{
            		// Progress 250 on a 200000 ms track gives a rate of 0.25 and an mSeekTo of
            		// 50000.
            		float rate = progress / (float) PROGRESS_MAX;
	                mSeekTo = (int) (mDuration * rate);
	                mProgressView._textCurrent.setText(getString(mSeekTo));
            	}
            }

            @Override
            public void onStopTrackingTouch(MySeekBar seekBar)
            {
                mIsTracking = false;
                DebugUtil.Logi(TAG, "seekto sec[" + mSeekTo + "]");
                
                // Locks on the player object, so other code synchronizing on the same player
                // cannot interleave with this seek. An mDuration of 0, as left by reset, skips the
                // seek.
                synchronized (mMediaPlayer)
                {
                	if (mDuration != 0)
                	{
	                    mMediaPlayer.seekTo(mSeekTo);
	                    mProgressView._textCurrent.setText(getString(mSeekTo));
                	}
                	else
                	{
                		DebugUtil.Logw(TAG, "player cleared");
                	}
				}
            }

            @Override
            public void onStartTrackingTouch(MySeekBar seekBar)
            {
                mIsTracking = true;
            }
        });
        
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (mMediaPlayer != null)
            {
                updateProgress(mMediaPlayer.getCurrentPosition());
                
                // keep refreshing while playing
                if (mState == BrowseFile.PLAYER_STATE_PLAYING)
                {
                    // A copy is posted because the delivered message is recycled once
                    // handleMessage returns. The loop ends when setState leaves the playing state
                    // or reset removes message 0.
                    mHandler.sendMessageDelayed(Message.obtain(msg), 100);
                }
            }
        }
    }

    private void updateProgress(int currentMilliSeconds)
    {
        if (mIsTracking)
        {
            // While the user drags, the thumb and label show the drag target instead of the player
            // position, so polling does not pull the thumb back under the finger.
            currentMilliSeconds = mSeekTo;
        }
        
        if (mProgressView == null)
        {
        	return;
        }
        
        if (mProgressView._seekBar != null)
        {
            mProgressView._seekBar.setProgress((int) ((float) currentMilliSeconds / mDuration * PROGRESS_MAX));
        }
        if (mProgressView._textCurrent != null)
        {
            mProgressView._textCurrent.setText(getString(currentMilliSeconds));
        }
        if (mProgressView._textDuration != null)
        {
            mProgressView._textDuration.setText(getString(mDuration));
        }
    }

    public void setState(int state)
    {
        mState = state;
        mProgressView._seekBar.setState(state);
        
        // Removing before sending keeps at most one pending message 0, so repeated calls with the
        // playing state do not start parallel refresh loops.
        switch (state)
        {
            case BrowseFile.PLAYER_STATE_PLAYING:
            {
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessage(0);
                break;
            }
            default:
            {
                mHandler.removeMessages(0);
            }
        }
    }

    /**
     * Plain holder of the three views. reset and updateProgress tolerate null members, but rebind
     * and setState dereference _seekBar directly.
     */
    static class ProgressView
    {
        MySeekBar _seekBar;
        TextView _textCurrent;
        TextView _textDuration;

        ProgressView(MySeekBar sb, TextView tvCurrent, TextView tvDuration)
        {
            _seekBar = sb;
            _textCurrent = tvCurrent;
            _textDuration = tvDuration;
        }
    }
}
