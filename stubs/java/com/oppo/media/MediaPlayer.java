package com.oppo.media;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the phone vendor's media player (the speaker): plays a file for the
 * duration the host's media framework (MediaMetadataRetriever) reports or, where it knows
 * nothing of the path, for the file's length at the byte rate the stand-in microphone
 * writes (AMR 1600 bytes/s, other formats 16000 bytes/s); the position
 * advances with the phone's clock (SystemClock.uptimeMillis) while playing and the
 * completion listener is called at the end.
 */
public class MediaPlayer {

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private String mPath;
    private int mDuration;
    private int mPosition; // ms played before mSince
    private long mSince = -1; // uptime when playing started, -1 when not playing

    private final Runnable mEnd = new Runnable() {
        public void run() {
            mPosition = mDuration;
            mSince = -1;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(MediaPlayer.this);
            }
        }
    };

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setDataSource(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        mPath = path;
    }

    public void prepare() throws IOException {
        if (mPath == null || !new File(mPath).isFile()) {
            throw new IOException("cannot open " + mPath);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mDuration = duration == null
                    ? (int) (new File(mPath).length() * 1000 / OppoRecorder.rate(mPath.toLowerCase().endsWith(".amr")))
                    : Integer.parseInt(duration);
        } finally {
            retriever.release();
        }
        mPosition = 0;
    }

    public void start() {
        if (mSince < 0) {
            mSince = SystemClock.uptimeMillis();
            mHandler.postDelayed(mEnd, mDuration - mPosition);
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mSince = -1;
        mHandler.removeCallbacks(mEnd);
    }

    public void seekTo(int msec) {
        boolean playing = mSince >= 0;
        pause();
        mPosition = Math.max(0, Math.min(msec, mDuration));
        if (playing) {
            start();
        }
    }

    public int getCurrentPosition() {
        if (mSince < 0) {
            return mPosition;
        }
        return (int) Math.min(mDuration, mPosition + SystemClock.uptimeMillis() - mSince);
    }

    public int getDuration() {
        return mDuration;
    }

    public void reset() {
        mHandler.removeCallbacks(mEnd);
        mSince = -1;
        mPath = null;
        mDuration = 0;
        mPosition = 0;
    }

    public void release() {
        reset();
        mOnErrorListener = null;
        mOnCompletionListener = null;
    }
}
