/*
 * Stores one scheduled recording plan, made of a trigger time and a duration, in a private
 * SharedPreferences file and keeps a matching exact alarm in AlarmManager. The constructor loads
 * the plan into a two-element Calendar cache only when the validity flag is true. Both read and
 * write pass through clearInvalidTime, which drops a plan whose trigger time has already passed
 * and clears the flag. write then cancels the previous alarm, saves the plan and schedules the new
 * alarm, in that order.
 */
package oppo.multimedia.soundrecorder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class PlanIO {
    private static final String TAG = "PlanIO";
    public static final String KEY_IS_VALID = "is_valid_boolean";
    public static final String KEY_TRIGGER_TIME = "trigger_time_long";
    public static final String KEY_DURATION = "duration_long";
    private final int TRIGGER_INDEX = 0;
    /**
     * The duration sits in a Calendar as raw milliseconds rather than a date; for example, 30
     * minutes is 1800000.
     */
    private final int DURATION_INDEX = 1;
    private Calendar[] mPreferenceCache;
    private Context mContext;
    private SharedPreferences mPreferences;

    /**
     * Only the validity flag is cleared; the stored time and duration remain but are ignored,
     * because the constructor checks the flag first.
     */
    public static void cancelPlan(Context context) {
        SharedPreferences pref = context.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean(KEY_IS_VALID, false).commit();
    }

    public PlanIO(Context context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
        // Reading through getAll makes an absent key yield null instead of a default; a missing or
        // false flag leads to cancelPlan and a null cache.
        if (null != mPreferences.getAll().get(KEY_IS_VALID)
                && (Boolean) mPreferences.getAll().get(KEY_IS_VALID)) {
            mPreferenceCache = new Calendar[2];
            mPreferenceCache[TRIGGER_INDEX] = Calendar.getInstance();
            mPreferenceCache[DURATION_INDEX] = Calendar.getInstance();

            mPreferenceCache[TRIGGER_INDEX].setTimeInMillis(mPreferences.getLong(KEY_TRIGGER_TIME, 0));
            mPreferenceCache[DURATION_INDEX].setTimeInMillis(mPreferences.getLong(KEY_DURATION, 0));
            DebugUtil.Logi(TAG, TAG + mPreferences.getLong(KEY_TRIGGER_TIME, 0) + ", " + mPreferences.getLong(KEY_DURATION, 0));
        } else {
            cancelPlan(mContext);
            mPreferenceCache = null;
            DebugUtil.Logi(TAG, TAG + " mPreferences.getAll() null !!!");
        }
    }

    /**
     * Clones are returned so callers can edit their Calendars without touching the cache; null
     * means no plan, or a plan whose trigger time has already passed.
     */
    public Calendar[] read() {
        DebugUtil.Logi(TAG, "read()");
        clearInvalidTime(mPreferenceCache);
        if (mPreferenceCache == null) {
            DebugUtil.Logi(TAG, "read()" + " mPreferenceCache is null !");
            return null;
        }
        return new Calendar[]{(Calendar) mPreferenceCache[TRIGGER_INDEX].clone(), (Calendar) mPreferenceCache[DURATION_INDEX].clone()};
    }

    public void write(Calendar[] newCal) {
        clearInvalidTime(newCal);
        cancelLastAlarm(newCal);
        writePreference(newCal);
        setNewAlarm(newCal);
        DebugUtil.Logi(TAG, "write to xml");
    }

    /**
     * The cache becomes the given array, or null when the array is null or its trigger is earlier
     * than now; for example, a 09:00 trigger checked at 09:05 clears both the plan and the flag.
     */
    private void clearInvalidTime(Calendar[] cal) {
        if (null == cal || cal[TRIGGER_INDEX].before(Calendar.getInstance())) {
            cal = null;
            cancelPlan(mContext);
        }
        mPreferenceCache = cal;

    }

    /**
     * For a non-null plan, the flag, duration and trigger milliseconds go out in a single commit.
     */
    private void writePreference(Calendar[] cal) {
        SharedPreferences.Editor theEditor = mPreferences.edit();
        if (null == cal) {
            mPreferences.edit().putBoolean(KEY_IS_VALID, false);
        } else {
            theEditor.putBoolean(KEY_IS_VALID, true);
            theEditor.putLong(KEY_DURATION, getDuration(cal));
            DebugUtil.Logv(TAG, "writePreference" + "\t getDuration(calendars)=" + getDuration(cal));
            theEditor.putLong(KEY_TRIGGER_TIME, cal[TRIGGER_INDEX].getTimeInMillis());
        }
        theEditor.commit();
    }

    /**
     * The PendingIntent uses the same action and request code 0 as setNewAlarm; extras are ignored
     * when intents are matched, so this finds the earlier alarm whatever duration is attached.
     */
    public void cancelLastAlarm(Calendar[] cal) {

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent thePendingIntent = PendingIntent.getService(mContext, 0,
                new Intent("android.intent.action.RECORDER_SERVICE").putExtra(KEY_DURATION, mPreferences.getLong(KEY_DURATION, 0)),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(thePendingIntent);
    }

    private long getDuration(Calendar[] cal) {
        return cal[DURATION_INDEX].getTimeInMillis();
    }
    /**
     * A null plan schedules nothing; otherwise an exact wakeup alarm at the trigger time starts
     * the recorder service, with the trigger and duration passed as extras.
     */
    private void setNewAlarm(Calendar[] cal) {
        if(null == cal) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long triggerTime = cal[TRIGGER_INDEX].getTimeInMillis();
        Intent intent = new Intent("android.intent.action.RECORDER_SERVICE");
        intent.putExtra(KEY_TRIGGER_TIME, triggerTime);
        intent.putExtra(KEY_DURATION, getDuration(cal));
        PendingIntent thePendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, thePendingIntent);

        DebugUtil.Logi(TAG, "KEY_TRIGGER_TIME= " + cal[TRIGGER_INDEX].getTime().toLocaleString());
        // The duration is logged in seconds, so 1800000 ms prints as 1800s.
        DebugUtil.Logi(TAG, "KEY_DURATION= " + getDuration(cal) / 1000 + "s");
    }


}
