/*
 * Reacts to two system broadcasts for the sound recorder. After boot, it checks the timer plan
 * kept in the SetRecorder preferences. If that plan is flagged valid but its trigger time has
 * passed, it posts a notification that opens RecorderActivity. It then reads the plan through
 * PlanIO and writes it straight back. At shutdown, it sends the recorder's normal-stop broadcast
 * marked as a shutdown and ends the process once that ordered broadcast has finished.
 */
package oppo.multimedia.soundrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        DebugUtil.Logi(TAG, "BootReceiver\t action= " + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    SetRecorder.XML_NAME, Context.MODE_PRIVATE);
            // A missing trigger time defaults to now, and now < now is false, so a valid plan with
            // no stored time raises no notification.
            final long now = Calendar.getInstance().getTimeInMillis();
            // a valid plan whose trigger time has already passed is out of date
            if (preferences.getBoolean(PlanIO.KEY_IS_VALID, false)
                    && preferences.getLong(PlanIO.KEY_TRIGGER_TIME, now) < now) {
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.notification,
                        context.getString(R.string.error_title_timer_recording),
                        System.currentTimeMillis());
                notification.setLatestEventInfo(context,
                        context.getString(R.string.app_name_main),
                        context.getString(R.string.error_out_of_date),
                        PendingIntent.getActivity(context, 0, new Intent(context,
                                RecorderActivity.class), 0));
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // The string resource id doubles as the notification id, so a later post replaces
                // this one instead of adding a second.
                nm.notify(R.string.error_title_timer_recording, notification);
            }

            PlanIO planIO = new PlanIO(context);
            // This runs whether or not the plan was out of date, so PlanIO.write sees the stored
            // plan again after every boot.
            planIO.write(planIO.read());
        }

        if (action.equals(Intent.ACTION_SHUTDOWN)) {
            Intent shutdown = new Intent(
                    RecorderService.STOP_RECORDER_NORMAL);
            shutdown.putExtra("isShutDown", true);
            // the process ends only after the recorder has stopped and saved its take
            context.sendOrderedBroadcast(shutdown, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The result receiver of an ordered broadcast runs after every other receiver
                    // has had the broadcast, which is what holds back this exit.
                    System.exit(0);
                }
            }, null, 0, null, null);
        }

    }
}
