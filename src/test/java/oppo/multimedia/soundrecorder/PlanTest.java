/*
 * Exercises the timed-recording plan. The TimingSetting screen is opened and the start and end are
 * chosen through its date and time picker dialogs. Clicking the switch row then either saves the
 * plan to the recorder's shared preferences and schedules an alarm, or refuses it with a toast.
 * Other tests call NewPlanIO and PlanIO directly to check how a plan is stored as a start time
 * plus a duration and how it reads back. The field t holds the open screen, so open() must run
 * before pick(), toggle() or refused().
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.TwoStatePreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    private TimingSetting t;

    @Before
    public void setUp() {
        StandInPhone.boot();
    }

    @Test
    public void planIsSavedWithAnExactAlarmAndSwitchingOffCancelsIt() {
        open();
        Calendar from = day(1, 10, 0);
        Calendar to = day(1, 11, 30);
        pick(from, to);
        toggle();
        // Tomorrow from 10:00 to 11:30 is stored as the start time plus a duration of 90 * 60000 =
        // 5,400,000 ms, with the valid flag set.
        assertTrue(prefs().getBoolean(PlanIO.KEY_IS_VALID, false));
        assertEquals(from.getTimeInMillis(), prefs().getLong(PlanIO.KEY_TRIGGER_TIME, 0));
        assertEquals(90 * 60000L, prefs().getLong(PlanIO.KEY_DURATION, 0));
        // The alarm wakes the device at the start time, and its intent carries the same duration.
        ShadowAlarmManager.ScheduledAlarm a = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, a.type);
        assertEquals(from.getTimeInMillis(), a.triggerAtTime);
        assertEquals(90 * 60000L, shadowOf(a.operation).getSavedIntent().getLongExtra(PlanIO.KEY_DURATION, 0));
        // Switching off clears the valid flag and cancels the alarm.
        toggle();
        assertFalse(prefs().getBoolean(PlanIO.KEY_IS_VALID, true));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aStartInThisMinuteIsPlannedFromNow() throws Exception {
        if (Calendar.getInstance().get(Calendar.SECOND) > 55) {
            Thread.sleep(5000); // the picked minute is to be the current one when switching on
        }
        open();
        Calendar from = Calendar.getInstance();
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.MINUTE, 30);
        pick(from, to);
        // The pickers keep only hour and minute, so the chosen start is the beginning of the
        // current minute, which has already passed. Instead of being refused as expired, the plan
        // must trigger from now, within 2 s of this reading.
        long now = System.currentTimeMillis();
        toggle();
        assertTrue(prefs().getBoolean(PlanIO.KEY_IS_VALID, false));
        long trigger = alarms().getNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger + " from " + now, trigger >= now && trigger < now + 2000);
    }

    @Test
    public void switchingOnRefusesAPastStartAnEndNotAfterTheStartAndOver24Hours() {
        open();
        // Each case is refused on switching on. A start yesterday has expired, an end equal to the
        // start is an error, and 10:00 to 12:00 the next day is 26 hours, past the 24-hour limit
        // that the message names.
        refused(day(-1, 10, 0), day(1, 11, 0), t.getString(R.string.setting_time_expired));
        refused(day(1, 10, 0), day(1, 10, 0), t.getString(R.string.plan_error));
        refused(day(1, 10, 0), day(2, 12, 0), t.getString(R.string.max_duration_reached, 24));
    }

    @Test
    public void fromToPlanIsStoredAsStartAndDurationAndReadsItsEndBack() {
        Calendar from = day(1, 10, 0);
        from.set(Calendar.SECOND, 42);
        Calendar to = day(1, 11, 30);
        to.set(Calendar.SECOND, 15);
        // Seconds are dropped on write. 10:00:42 is stored as 10:00, and 10:00:42 to 11:30:15 is
        // stored as 90 min rather than 89 min 33 s, so both ends are cut to the minute.
        fromTo().write(new Calendar[] { from, to });
        assertEquals(day(1, 10, 0).getTimeInMillis(), prefs().getLong(PlanIO.KEY_TRIGGER_TIME, 0));
        assertEquals(90 * 60000L, prefs().getLong(PlanIO.KEY_DURATION, 0));
        // Reading back gives the start, then the end rebuilt as start plus duration.
        Calendar[] back = fromTo().read();
        assertEquals(day(1, 10, 0), back[0]);
        assertEquals(day(1, 11, 30).getTimeInMillis(), back[1].getTimeInMillis());
    }

    @Test
    public void fromForPlanKeepsItsDurationAndAPlanWhoseStartPassedIsDropped() {
        // PlanIO takes its second element as a duration held in a Calendar. 60000 ms since the
        // epoch means one minute, and it is read back unchanged.
        Calendar minute = Calendar.getInstance();
        minute.setTimeInMillis(60000);
        new PlanIO(StandInPhone.app()).write(new Calendar[] { day(1, 10, 0), minute });
        Calendar[] back = new PlanIO(StandInPhone.app()).read();
        assertEquals(day(1, 10, 0).getTimeInMillis(), back[0].getTimeInMillis());
        assertEquals(60000, back[1].getTimeInMillis());
        // Writing through PlanIO also schedules the alarm at the start.
        assertEquals(day(1, 10, 0).getTimeInMillis(), alarms().getNextScheduledAlarm().triggerAtTime);
        // Moving the stored start to yesterday makes read() drop the plan. It returns null and
        // clears the valid flag.
        prefs().edit().putLong(PlanIO.KEY_TRIGGER_TIME, day(-1, 10, 0).getTimeInMillis()).commit();
        assertNull(new PlanIO(StandInPhone.app()).read());
        assertFalse(prefs().getBoolean(PlanIO.KEY_IS_VALID, true));
    }

    /**
     * Used for every refusal case. Because the switch stays off after each one, the next case can
     * switch on again from the same state.
     */
    private void refused(Calendar from, Calendar to, String toast) {
        pick(from, to);
        toggle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(((TwoStatePreference) t.findPreference(t.getString(R.string.pref_timing_switch_key))).isChecked());
        assertFalse(prefs().getBoolean(PlanIO.KEY_IS_VALID, false));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    private static NewPlanIO fromTo() {
        NewPlanIO io = new NewPlanIO(StandInPhone.app());
        // Switched to the from-to form, where the second Calendar is the end time, not a duration.
        io.setTimeType(NewPlanIO.TIME_TYPE_FROM_TO);
        return io;
    }

    private void open() {
        t = StandInPhone.start(TimingSetting.class, new Intent(StandInPhone.app(), TimingSetting.class));
    }

    /**
     * Gives today shifted by the given number of days, at hour:minute with seconds and
     * milliseconds zeroed, so values compare equal with what the pickers and the store produce.
     */
    private static Calendar day(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Sets both the date and the time of each end, and each call opens and confirms its own picker
     * dialog.
     */
    private void pick(Calendar from, Calendar to) {
        set(t.mTextDateFrom, from);
        set(t.mTextTimeFrom, from);
        set(t.mTextDateTo, to);
        set(t.mTextTimeTo, to);
    }

    private void set(View v, Calendar c) {
        // The click opens a picker dialog, and idling lets it show before the latest dialog is
        // fetched.
        v.performClick();
        StandInPhone.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View picker = find(d.getWindow().getDecorView());
        // Date pickers take the zero-based month straight from Calendar.MONTH, and time pickers
        // take HOUR_OF_DAY as an hour from 0 to 23.
        if (picker instanceof DatePicker) {
            ((DatePicker) picker).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        } else {
            ((TimePicker) picker).setHour(c.get(Calendar.HOUR_OF_DAY));
            ((TimePicker) picker).setMinute(c.get(Calendar.MINUTE));
        }
        // Confirming with the positive button hands the values back to the screen, and idling runs
        // its update.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInPhone.idle();
    }

    private static View find(View v) {
        // Searches the dialog's views depth-first for the first date or time picker, and gives
        // null when there is none.
        if (v instanceof DatePicker || v instanceof TimePicker) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void toggle() {
        // Clicks row 0 of the preference list, which these tests treat as the timing switch. The
        // view argument is null because the click is dispatched by position.
        t.getListView().performItemClick(null, 0, 0);
        StandInPhone.idle();
    }

    private static SharedPreferences prefs() {
        // This is the preferences file named by SetRecorder.XML_NAME, which the recorder tests
        // read as well.
        return StandInPhone.app().getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) StandInPhone.app().getSystemService(Context.ALARM_SERVICE));
    }
}
