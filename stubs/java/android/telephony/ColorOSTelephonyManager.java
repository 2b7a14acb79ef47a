package android.telephony;

import android.content.Context;

/**
 * Stand-in for the phone vendor's dual-SIM telephony manager: a listener for a SIM's
 * call state is registered with the phone's own telephony, which has one line.
 */
public class ColorOSTelephonyManager {
    private final TelephonyManager mTelephonyManager;

    private ColorOSTelephonyManager(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static ColorOSTelephonyManager getDefault(Context context) {
        return new ColorOSTelephonyManager(context);
    }

    public void listenGemini(PhoneStateListener listener, int events, int simId) {
        mTelephonyManager.listen(listener, events);
    }
}
