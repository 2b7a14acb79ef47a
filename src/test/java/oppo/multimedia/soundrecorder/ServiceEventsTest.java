/*
 * Robolectric tests of RecorderService's answers to timed plans, boot, shutdown and phone calls.
 * setUp boots StandInPhone and opens the SetRecorder.XML_NAME preferences where PlanIO keeps the
 * plan. savePlan writes a plan there and timedRun delivers the intent the plan's alarm would, so a
 * test can set the saved state and the incoming request separately. Notifications and alarms are
 * read through Robolectric shadows, and the media store through CursorHelper.queryAudioFiles.
 * assertTake requires exactly one row, with a duration matching the file's length at 1600 bytes
 * per second and the recorded time within 5 %.
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

/** Timed runs, boot and shutdown, and calls: the service's answers to the phone's events. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandInPhone.boot();
        app = StandInPhone.app();
        prefs = app.getSharedPreferences(SetRecorder.XML_NAME, 0);
    }

    @Test
    public void planAlarmRecordsAtTriggerForPlannedDuration() {
        Calendar trigger = Calendar.getInstance();
        trigger.add(Calendar.MILLISECOND, 1000);
        Calendar duration = Calendar.getInstance();
        duration.setTimeInMillis(3000);
        // The duration is written as a Calendar whose epoch millis are the planned 3000 ms, beside
        // a trigger 1 s from now.
        new PlanIO(app).write(new Calendar[] { trigger, duration });

        // the phone's wall clock is the host's: let the phone run until the alarm starts the take
        while (StandInPhone.service().getState() != RecorderService.RECORDING) {
            assertTrue("no take by the trigger time",
                    System.currentTimeMillis() < trigger.getTimeInMillis() + 5000);
            // Advances 100 ms at a time; the assertion ends the loop with a failure once the host
            // clock is 5 s past the trigger with no take.
            StandInPhone.advance(100);
        }
        File take = new File(StandInPhone.internal, "Recordings/rec001.amr");
        assertEquals(take.getPath(), StandInPhone.service().getRecordFilePath());
        // 4000 ms runs past the planned 3000, so the take has ended by itself.
        StandInPhone.advance(4000);
        // The test expects the row to hold 3500 to 3674 ms (3500 * 21 / 20 = 3675, exclusive).
        assertTake(take, 3500);
        // A default of true makes a missing flag fail, so the run must have cleared it.
        assertFalse(prefs.getBoolean(PlanIO.KEY_IS_VALID, true));
    }

    @Test
    public void bootReportsExpiredPlanAndArmsValidOne() {
        long now = System.currentTimeMillis();
        // A plan whose trigger passed a minute ago is reported at boot with the out-of-date
        // notification, arms no alarm and is marked invalid.
        savePlan(now - 60000);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(outOfDate());
        assertTrue(alarms().isEmpty());
        assertFalse(prefs.getBoolean(PlanIO.KEY_IS_VALID, true));

        // Clearing notifications lets the next check see only what the second boot posts.
        notifications().cancelAll();
        savePlan(now + 3600000);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(outOfDate());
        ScheduledAlarm alarm = alarms().get(0);
        // A valid plan is armed for its exact trigger time, and the alarm's intent carries the
        // saved 60000 ms duration.
        assertEquals(now + 3600000, alarm.triggerAtTime);
        assertEquals(60000, shadowOf(alarm.operation).getSavedIntent().getLongExtra(PlanIO.KEY_DURATION, 0));
    }

    @Test
    public void shutdownStopsAndSavesRunningTake() {
        // a timed take, with no screen open: the stand-in phone cannot pass an ordered broadcast through
        // a receiver that gets another broadcast meanwhile, as the recorder screen's receiver does
        savePlan(System.currentTimeMillis());
        timedRun(System.currentTimeMillis());
        assertEquals(RecorderService.RECORDING, StandInPhone.service().getState());
        StandInPhone.advance(2000);
        File take = new File(StandInPhone.internal, "Recordings/rec001.amr");
        SecurityManager host = System.getSecurityManager();
        // Allows every permission so the test keeps running, but turns System.exit into a
        // SecurityException whose message holds the media-store rows at that moment, which shows
        // whether the take was saved before the process ended.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status + ", take " + rows());
            }
        });
        try {
            // the shutdown as the app's boot receiver gets it, before the service does
            new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
            StandInPhone.idle();
            fail("the process did not end");
        } catch (SecurityException e) {
            // Exit status 0 is expected, with the take's path followed by a space, that is its row
            // and a duration, already present.
            assertTrue(e.getMessage(), e.getMessage().startsWith("exit 0, take " + take.getPath() + " "));
        } finally {
            // The host's manager is restored even when the assertion fails, so later code can exit
            // normally.
            System.setSecurityManager(host);
        }
        StandInPhone.idle();
        assertTake(take, 2000);
    }

    @Test
    public void callStopsTakeAndItsEndAppendsToSameFile() {
        record(new Intent(app, RecorderActivity.class));
        StandInPhone.advance(2000);
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        RecorderService service = StandInPhone.service();
        File take = new File(StandInPhone.internal, "Recordings/rec001.amr");
        // A ringing call halts the take and saves the 2000 ms recorded so far as its row.
        assertEquals(RecorderService.HALT_ON, service.getState());
        assertTake(take, 2000);
        long saved = take.length();

        StandInPhone.advance(5000);
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // When the call ends, the service resumes recording into the same path.
        assertEquals(RecorderService.RECORDING, service.getState());
        assertEquals(take.getPath(), service.getRecordFilePath());
        StandInPhone.advance(1000);
        // One more second at 1600 bytes per second adds 1600 bytes, accepted up to 1679.
        assertNear(1600, take.length() - saved);
        // No second file is started for the resumed part.
        assertFalse(new File(take.getParent(), "rec002.amr").exists());
    }

    @Test
    public void callEndingAfterItsTakeLeftTheMediaStoreResumesNothing() throws Exception {
        File memo = new File(StandInPhone.internal, "Recordings/memo.amr");
        memo.getParentFile().mkdirs();
        Files.write(memo.toPath(), new byte[1600]);
        // A day-old recording already in the media store beside the take.
        memo.setLastModified(System.currentTimeMillis() - 86400000L);
        StandInPhone.knowDuration(memo, 1000);
        assertTrue(StandInPhone.service().addFiletoMediaDB(memo.getPath()));
        record(new Intent(app, RecorderActivity.class));
        StandInPhone.advance(1000);
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        File take = new File(StandInPhone.internal, "Recordings/rec001.amr");
        // The take's row is removed while the call rings, leaving no row to resume into.
        app.getContentResolver().delete(BrowseFile.AUDIO_BASE_URI, "_data=?", new String[] { take.getPath() });
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(RecorderService.HALT_ON, StandInPhone.service().getState());
        // The service stays halted and shows the player error toast.
        assertEquals(app.getString(R.string.player_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceRefusesOutOfDateOrGetContentTimedRuns() {
        long now = System.currentTimeMillis();
        // A trigger 6 s past and one 60 s ahead both count as out of date for the incoming run,
        // which is refused and its plan invalidated.
        for (long trigger : new long[] { now - 6000, now + 60000 }) {
            notifications().cancelAll();
            savePlan(trigger);
            timedRun(trigger);
            Notification n = outOfDate();
            assertEquals(app.getString(R.string.error_out_of_date),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(RecorderService.HALT_ON, StandInPhone.service().getState());
            assertFalse(prefs.getBoolean(PlanIO.KEY_IS_VALID, true));
        }

        notifications().cancelAll();
        // While a screen is open to return audio to another app, a timed run is refused silently:
        // no notification, no recording and no rows.
        StandInPhone.start(RecorderActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"));
        savePlan(System.currentTimeMillis());
        timedRun(System.currentTimeMillis());
        assertEquals(RecorderService.HALT_ON, StandInPhone.service().getState());
        assertFalse(prefs.getBoolean(PlanIO.KEY_IS_VALID, true));
        assertNull(outOfDate());
        assertEquals("", rows());
    }

    @Test
    public void callDuringTakeForAnotherAppEndsItForGood() {
        RecorderActivity screen = record(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"));
        StandInPhone.advance(2000);
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Even after the call ends, a take for another app is not resumed; the screen finishes
        // with a result whose data is set.
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(RecorderService.HALT_ON, StandInPhone.service().getState());
        assertTrue(screen.isFinishing());
        assertNotNull(shadowOf(screen).getResultIntent().getData());
    }

    private RecorderActivity record(Intent intent) {
        RecorderActivity screen = StandInPhone.start(RecorderActivity.class, intent);
        StandInPhone.advance(300); // the screen takes no tap within 300 ms of the last
        // The record button is found by its label among the screen's views, and the service must
        // be recording right after the click.
        StandInPhone.find(screen.getWindow().getDecorView(), app.getString(R.string.press_record)).performClick();
        assertEquals(RecorderService.RECORDING, StandInPhone.service().getState());
        return screen;
    }

    // a plan saved before the phone went off, as PlanIO keeps it
    private void savePlan(long trigger) {
        // commit writes synchronously, so the service sees the plan as soon as it reads the
        // preferences.
        prefs.edit().putBoolean(PlanIO.KEY_IS_VALID, true).putLong(PlanIO.KEY_TRIGGER_TIME, trigger)
                .putLong(PlanIO.KEY_DURATION, 60000).commit();
    }

    // the intent of the plan's alarm, delivered at this moment
    private void timedRun(long trigger) {
        // setPackage limits the action to this app's components; the duration goes as a long
        // extra, as the alarm's intent carries it.
        app.startService(new Intent("android.intent.action.RECORDER_SERVICE").setPackage(app.getPackageName())
                .putExtra(PlanIO.KEY_TRIGGER_TIME, trigger).putExtra(PlanIO.KEY_DURATION, 60000L));
        StandInPhone.idle();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        StandInPhone.idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification outOfDate() {
        return shadowOf(notifications()).getNotification(R.string.error_title_timer_recording);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    // the media store's recordings: "path duration" per row
    private String rows() {
        StringBuilder s = new StringBuilder();
        try (Cursor c = CursorHelper.queryAudioFiles(app)) {
            while (c.moveToNext()) {
                // Rows are joined by newlines with no leading one, so a single row holds no
                // newline.
                s.append(s.length() > 0 ? "\n" : "").append(c.getString(CursorHelper.DATA_INDEX)).append(' ')
                        .append(c.getLong(CursorHelper.DURATION_INDEX));
            }
        }
        return s.toString();
    }

    // the take's media-store row: its file and the duration the file holds, as long as the phone recorded
    private void assertTake(File take, long ms) {
        String row = rows();
        // The path is the text before the last space; with a second row, the first row and the
        // newline would be part of that text and fail the comparison, so this also demands a
        // single row.
        assertEquals(take.getPath(), row.substring(0, row.lastIndexOf(' ')));
        long duration = Long.parseLong(row.substring(row.lastIndexOf(' ') + 1));
        assertEquals(take.length() * 1000 / 1600, duration);
        assertNear(ms, duration);
    }

    // the phone's clock also runs on by the screen's frames
    private static void assertNear(long expected, long actual) {
        // The accepted range is expected up to expected * 21 / 20, exclusive: for 2000 ms that is
        // 2000 to 2099.
        assertTrue(actual + " for " + expected, actual >= expected && actual < expected * 21 / 20);
    }
}
