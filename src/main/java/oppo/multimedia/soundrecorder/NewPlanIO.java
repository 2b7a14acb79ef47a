/*
 * Wraps PlanIO so that, in from-to mode, callers deal in a start and an end time while PlanIO
 * stores a start and a duration. write turns the end into the gap from the start before
 * delegating, and read adds the stored gap back onto the start. In the default from-for mode, both
 * pass the array through untouched, so setTimeType must come before read or write to change that.
 * Both expect the start at index 0 and the end at index 1.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

public class NewPlanIO extends PlanIO {

    /** for time record mode, from-for */
    public static final int TIME_TYPE_FROM_FOR = 1;

    /** for time plan, from-to */
    public static final int TIME_TYPE_FROM_TO = 0;

    private static final String TAG = "NewPlanIO";

    private int mTimeType = TIME_TYPE_FROM_FOR;

    public NewPlanIO(Context act) {
        super(act);
    }

    public void setTimeType(int type) {
        mTimeType = type;
    }

    @Override
    public void write(Calendar[] cal) {
        if (mTimeType == TIME_TYPE_FROM_FOR) {
            DebugUtil.Logw(TAG, "write time type:from-for");
        } else {
            DebugUtil.Logw(TAG, "write time type:from-to");
            if (cal != null) {
                 // Compared in whole minutes, so a start earlier in the current minute counts as
                 // already passed. A future start keeps its minute with seconds and milliseconds
                 // dropped, and the end is cut to the minute.
                 if (cal[0].getTimeInMillis()/1000/60 > Calendar.getInstance().getTimeInMillis()/1000/60) {
                     cal[0].set(Calendar.SECOND, 0);
                     DebugUtil.Logd(TAG, "calendars[0]set sec13");
                     zeroUnusedField(cal);
                 } else{
                     // start time already passed, start a second from now: still ahead when the plan is checked
                     cal[0] = Calendar.getInstance();
                     cal[0].add(Calendar.SECOND, 1);

                     // In this branch only the end is trimmed to the minute; the new start keeps
                     // the current seconds and milliseconds.
                     cal[1].set(Calendar.SECOND, 0);
                     cal[1].set(Calendar.MILLISECOND, 0);
                     DebugUtil.Logd(TAG, "calendars[1]set sec13");
                     DebugUtil.Logd(TAG, "calendars[1]set mlsec14");
                }
                DebugUtil.Logi(
                        TAG,
                        "plan from ["
                                + DateFormat.format("yyyy-MM-dd(E) hh:kk:mm:ss", cal[0]) + "] to ["
                                + DateFormat.format("yyyy-MM-dd(E) hh:kk:mm:ss", cal[1]) + " ]");
                // store the end time as a duration from the start time
                long duration = cal[1].getTimeInMillis() - cal[0].getTimeInMillis();
                // Example: start 10:00:00 and end 10:30:00 give 1,800,000 ms, kept as a Calendar
                // whose millisecond value is the duration rather than a clock time.
                Calendar calDurCalendar=Calendar.getInstance();
                calDurCalendar.setTimeInMillis(duration);
                // This replaces the end in the caller's own array, so after write that entry holds
                // the duration, not the end time.
                cal[1]=calDurCalendar;
                DebugUtil.Logi(TAG, "for[ " + cal[1].getTimeInMillis() / 1000 + "]second");
            } else {
                DebugUtil.Logw(TAG, "null calendar");
            }
        }

        super.write(cal);
    }

    @Override
    public Calendar[] read() {
        Calendar[] origin = super.read();
        if (mTimeType == TIME_TYPE_FROM_FOR) {
            DebugUtil.Logw(TAG, "read time type:from-for");
        } else {
            DebugUtil.Logw(TAG, "read time type:from-to");
            if (origin != null) {
                // end time = start time + stored duration
                long t = origin[0].getTimeInMillis() + origin[1].getTimeInMillis();
                Calendar cal=Calendar.getInstance();
                // Example: a 10:00 start plus a stored 1,800,000 ms gives 10:30.
                cal.setTimeInMillis(t);
                origin[1] = cal;
                zeroUnusedField(origin);
            } else {
                DebugUtil.Logi(TAG, "null readed");
            }
        }
        return origin;
    }

    /**
     * Both entries must be non-null. The start keeps its seconds, and the end is cut to a whole
     * minute.
     */
    public static void zeroUnusedField(Calendar[] origin) {
        if (origin != null) {
            origin[0].set(Calendar.MILLISECOND, 0);
            origin[1].set(Calendar.SECOND, 0);
            origin[1].set(Calendar.MILLISECOND, 0);
            DebugUtil.Logi(TAG, "zeroUnusedField  Mi SE 13~~~14");
        }
    }
}
