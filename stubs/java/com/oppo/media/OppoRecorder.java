package com.oppo.media;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the phone vendor's audio recorder (the microphone): records the stand-in
 * phone's input, which is silence, into the output file at the format's byte rate
 * (AMR-NB 1600 bytes/s, other formats 16000 bytes/s) as the phone's clock
 * (SystemClock.uptimeMillis) passes while recording; paused time is not recorded.
 */
public class OppoRecorder {

    public interface OnErrorListener {
        void onError(OppoRecorder recorder, int what, int extra);
    }

    public interface OnInfoListener {
        void onInfo(OppoRecorder recorder, int what, int extra);
    }

    private static final int MAX_FILESIZE_REACHED = 801;
    private static final long TICK = 100; // ms

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final byte[] mSilence = new byte[4096];
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private String mPath;
    private int mRate = 1600;
    private long mMaxFileSize;
    private FileOutputStream mOut;
    private long mRecorded; // ms recorded before mSince
    private long mSince = -1; // uptime when recording went on, -1 when it is off
    private long mWritten; // bytes written since prepare() or expandFile()

    private final Runnable mTick = new Runnable() {
        public void run() {
            write();
            if (mSince >= 0) {
                mHandler.postDelayed(this, TICK);
            }
        }
    };

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    // the phone has one microphone
    public void setAudioSource(int audioSource) {
    }

    public void setOutputFormat(int format) {
        mRate = rate(format == MediaRecorder.OutputFormat.AMR_NB);
    }

    // the rate follows the output format alone
    public void setAudioEncoder(int encoder) {
    }

    public void setAudioSamplingRate(int samplingRate) {
    }

    public void setAudioChannels(int channels) {
    }

    public void setAudioQuality(int quality) {
    }

    public void setOutputFile(String path) {
        mPath = path;
    }

    // a limit for the bytes of this recording
    public void setMaxFileSize(long bytes) {
        mMaxFileSize = bytes;
    }

    public void prepare() throws IOException {
        if (mPath == null) {
            throw new IllegalStateException("no output file");
        }
        open(false);
    }

    // records on at the end of an existing file
    public void expandFile(String path, int audioSource) {
        if (!new File(path).isFile()) {
            throw new IllegalArgumentException("no file " + path);
        }
        mPath = path;
        mRate = rate(path.toLowerCase().endsWith(".amr"));
        try {
            open(true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void start() {
        if (mOut == null) {
            throw new IllegalStateException("not prepared");
        }
        mRecorded = 0;
        resume();
    }

    public synchronized void pause() {
        write();
        if (mSince >= 0) {
            mRecorded += SystemClock.uptimeMillis() - mSince;
            mSince = -1;
        }
        mHandler.removeCallbacks(mTick);
    }

    public synchronized void resume() {
        mSince = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK);
    }

    public synchronized void stop() {
        if (mOut == null) {
            throw new IllegalStateException("not recording");
        }
        pause();
        close();
        long ms = new File(mPath).length() * 1000 / mRate;
        // the host's media framework (Robolectric's ShadowMediaMetadataRetriever) learns the file's duration here
        try {
            Class.forName("org.robolectric.shadows.ShadowMediaMetadataRetriever")
                    .getMethod("addMetadata", String.class, int.class, String.class)
                    .invoke(null, mPath, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        } catch (ReflectiveOperationException e) {
            // not on the stand-in phone
        }
    }

    public synchronized void reset() {
        mHandler.removeCallbacks(mTick);
        mSince = -1;
        close();
        mPath = null;
        mMaxFileSize = 0;
    }

    public void release() {
        reset();
    }

    // the level of silence
    public int getMaxAmplitude() {
        write();
        return 0;
    }

    // bytes per second written for a format; the stand-in speaker reads files at the same rate
    static int rate(boolean amr) {
        return amr ? 1600 : 16000;
    }

    private void open(boolean append) throws IOException {
        close();
        mOut = new FileOutputStream(mPath, append);
        mWritten = 0;
        mRecorded = 0;
    }

    private void close() {
        if (mOut != null) {
            try {
                mOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOut = null;
        }
    }

    // writes the silence recorded until now
    private synchronized void write() {
        if (mOut == null) {
            return;
        }
        long ms = mRecorded + (mSince < 0 ? 0 : SystemClock.uptimeMillis() - mSince);
        long due = ms * mRate / 1000;
        boolean full = mMaxFileSize > 0 && due >= mMaxFileSize;
        if (full) {
            due = mMaxFileSize;
        }
        try {
            while (mWritten < due) {
                int n = (int) Math.min(mSilence.length, due - mWritten);
                mOut.write(mSilence, 0, n);
                mWritten += n;
            }
        } catch (IOException e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
            }
        }
        if (full && mSince >= 0) {
            mRecorded = ms;
            mSince = -1;
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, MAX_FILESIZE_REACHED, 0);
            }
        }
    }
}
