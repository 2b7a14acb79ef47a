/*
 * Restores the default settings through SettingsAdapter when the restore-default-settings
 * broadcast arrives; every other action is ignored.
 */
package oppo.multimedia.soundrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoadDefaultReceiver extends BroadcastReceiver {

    public static final String RESTORE_DEFAULT_SETTINGS_ACTION = "android.intent.action.RESTORE_DEFAULT_SETTINGS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (RESTORE_DEFAULT_SETTINGS_ACTION.equals(action)) {
            SettingsAdapter.loadDefaultSetting(context);
        }

    }
}
