/*
 * Starts an activity for a fixed action, carrying the id in the "audio_id" extra. When no activity
 * handles it, the ActivityNotFoundException is only printed and the caller gets no signal.
 */
package oppo.multimedia.soundrecorder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class SendSetUtil {
	private static final String TAG = "SendUtil";
	public static final int SMS = 0;
	public static final int MAIL = 1;
	public static final int BLUETOOTH = 2;

	public static void setAs(long id, Context context){
		Intent it = new Intent("com.oppo.music.set_ringtone");
		it.putExtra("audio_id", id);	
		try {
			context.startActivity(it);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
