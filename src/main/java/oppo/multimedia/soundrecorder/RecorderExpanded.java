/*
 * Extends OppoRecorder with elapsed-time tracking in a SimpleTimer, kept in step with start, stop,
 * pause, resume and reset. getMaxAmplitude returns 0 until an audio source or expandFile call has
 * set it up. Pause, resume and audio quality are called by name through reflection; failures are
 * printed and ignored, and the timer still changes.
 */
package oppo.multimedia.soundrecorder;

import java.lang.reflect.Method;

import com.oppo.media.OppoRecorder;

public class RecorderExpanded extends OppoRecorder {
	private static final String TAG = "RecorderWithTimer";

	private SimpleTimer mSimpleTimer = new SimpleTimer();
	
	/**
	 * True after setAudioSource or expandFile; reset clears it.
	 */
	private boolean mAudioSourceSetted = false;

	@Override
	public void expandFile(String path, int as) {

		
        
		mAudioSourceSetted = true;
		
		super.expandFile(path, as);
	}

	@Override
	public void start() {
		mSimpleTimer.start();
		super.start();
	}
	
	/**
	 * The appended time feeds into the value getTime reports.
	 */
	public void setAppendTime(long append) {
		mSimpleTimer.setAppendTime(append);
	}

	@Override
	public void stop() {
		super.stop();
		mSimpleTimer.stop();
		// The recorder is reset after every stop, which also clears the timer and the source flag.
		reset();
	}
	
	public void setFormatToWav(){
	}

	@Override
	public void setAudioSource(int audio_source) {
		super.setAudioSource(audio_source);
		mAudioSourceSetted = true;
	}

	@Override
	public void reset() {
		mSimpleTimer.reset();
		mAudioSourceSetted = false;
		super.reset();
	}

	@Override
	public int getMaxAmplitude() {
		return mAudioSourceSetted ? super.getMaxAmplitude() : 0;
	}

	public long getTime() {
		return mSimpleTimer.getTime();
	}

	public void _pause() {
		// The timer pauses even if the reflective call below fails.
		mSimpleTimer.pause();
		
		try {
			Method aMethod = OppoRecorder.class.getMethod("pause");
			
			aMethod.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void _resume() {
		mSimpleTimer.resume();
		
		try {
			Method aMethod = OppoRecorder.class.getMethod("resume");
			
			aMethod.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void _setAudioQuality(int q) {
		try {
			Method aMethod = OppoRecorder.class.getMethod("setAudioQuality", new Class[]{int.class});
			
			aMethod.invoke(this, q);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
