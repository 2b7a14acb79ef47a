/*
 * Measures recording time with SystemClock.elapsedRealtime, adding each finished running span to
 * mSection while mBeginning marks when the current span began. A zero mBeginning means paused, so
 * getTime then adds no live span.
 */
package oppo.multimedia.soundrecorder;

import android.os.SystemClock;

/**
 * this timer log the recorded time and support stop and
 * resume
 */
class SimpleTimer {
    private long mSection = 0;
    private long mBeginning = 0;
    private long mAppendTime;

    public void start() {
        mSection = 0;
        mBeginning = SystemClock.elapsedRealtime();
    }

    public void pause() {
        // The guard makes a second pause add nothing.
        if (mBeginning != 0) {
            mSection += SystemClock.elapsedRealtime() - mBeginning;
        }
        mBeginning = 0;
    }

    public void resume() {
        mBeginning = SystemClock.elapsedRealtime();
    }

    public void stop() {
        pause();
    }

    public long getTime() {
        if (mBeginning == 0) {
            return mSection + mAppendTime;
        } else {
            // Example: 5000 ms saved, running for 2000 ms, offset 1000 ms gives 8000 ms.
            return mSection + SystemClock.elapsedRealtime() - mBeginning
                    + mAppendTime;
        }
    }

    public void reset() {
        mSection = 0;
        mBeginning = 0;
        // Only reset clears the offset; start keeps it.
        mAppendTime=0;
    }

    public void setAppendTime(long time) {
        mAppendTime = time;
    }
}
