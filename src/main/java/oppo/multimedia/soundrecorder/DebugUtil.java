package oppo.multimedia.soundrecorder;

import android.os.SystemProperties;
import android.util.Log;

public class DebugUtil {
	public static final boolean	IS_DEBUG	= true;

	public static final boolean	IS_LOGV		= true;

	private static final boolean bLog = SystemProperties.getBoolean("persist.sys.assert.panic", false);

	/**
	 * log.v(); only when persist.sys.assert.panic is set
	 * @param TAG
	 * @param msg
	 **/
	public static void Logv(String TAG, String msg){
		if (bLog) {
			Log.v(TAG, msg);
		}
	}

	/**
	 * log.d(); only when persist.sys.assert.panic is set
	 * @param TAG
	 * @param msg
	 **/
	public static void Logd(String TAG, String msg){
		if (bLog) {
			Log.d(TAG, msg);
		}
	}

	public static void Logi(String TAG, String msg) {
		if (bLog) {
			Log.i(TAG, msg);
		}
	}

	public static void Logw(String TAG, String msg) {
		Log.w(TAG, msg);
	}
	public static void Loge(String TAG, String msg) {
		 Log.e(TAG, msg);
	}
}
