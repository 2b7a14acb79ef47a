/*
 * Drives the recorder screen and its service from launch to saved take. Each test starts
 * RecorderActivity with an intent, presses buttons found by their text and moves the clock. It
 * then checks the service state, the foreground notification, the files under Recordings, the
 * media store rows, the toasts and the result handed back to a calling app. The activity field is
 * set by launch() and read by tap() and text(), so launch() comes first. Storage, call state and
 * free space are changed between steps to check that a take stops or is refused.
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    private RecorderActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInPhone.boot();
    }

    private RecorderActivity launch(String action, long maxSize) {
        Intent intent = new Intent(action);
        // The launcher form gets the LAUNCHER category. Other actions carry a MAX_SIZE limit in
        // bytes only when the size is positive, so 0 sends no limit.
        if (Intent.ACTION_MAIN.equals(action)) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (maxSize > 0) {
            intent.putExtra("MAX_SIZE", maxSize);
        }
        return activity = StandInPhone.start(RecorderActivity.class, intent);
    }

    private void tap(int title) throws Exception {
        // Each tap first lets 400 ms pass, and that time adds to whatever is recording or paused.
        // recordPauseResumeStop counts on it.
        StandInPhone.advance(400);
        StandInPhone.find(activity.getWindow().getDecorView(), activity.getString(title)).performClick();
        for (Thread t : Thread.getAllStackTraces().keySet()) { // the Stop button stops on its own thread
            // Joins threads whose class is declared inside RecorderActivity, so a stop run on such
            // a thread has saved the file before the checks.
            if (t.getClass().getName().startsWith(RecorderActivity.class.getName())) {
                t.join();
            }
        }
        // Idling afterwards runs whatever those threads posted back to the main thread.
        StandInPhone.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File take(String name) {
        return new File(StandInPhone.internal, "Recordings/" + name);
    }

    private static boolean toasted(int text) {
        return ShadowToast.showedToast(StandInPhone.app().getString(text));
    }

    // the media store's path and duration of a recording, by its Uri or its file
    private static String[] row(Uri uri, File file) {
        try (Cursor c = StandInPhone.app().getContentResolver().query(uri,
                new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION },
                file == null ? null : MediaStore.Audio.Media.DATA + "=?",
                file == null ? null : new String[] { file.getPath() }, null)) {
            // Gives the path and duration of the first matching row, or null if none matches. With
            // a file, the query filters by its path. Without one, it reads the Uri's own row.
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
        }
    }

    private static Notification notification() {
        // Gives null once the service has left the foreground, and otherwise the last notification
        // it showed there.
        return shadowOf(StandInPhone.service()).isForegroundStopped() ? null
                : shadowOf(StandInPhone.service()).getLastForegroundNotification();
    }

    private static void press(int buttonId) {
        // Applies the notification's RemoteViews into a throwaway parent, so its buttons can be
        // clicked as on the real bar.
        View bar = notification().contentView.apply(StandInPhone.app(), new FrameLayout(StandInPhone.app()));
        bar.findViewById(buttonId).performClick();
        StandInPhone.idle();
    }

    // how many messages in the main thread's queue run the named callback
    private static int queued(String callback) {
        int[] n = { 0 };
        // Counts only dump lines that name the callback followed by a space, so a class whose name
        // merely starts with it is not counted.
        Looper.getMainLooper().dump(line -> n[0] += line.contains("callback=" + callback + " ") ? 1 : 0, "");
        return n[0];
    }

    private static SharedPreferences settings() {
        // Mode 0 is Context.MODE_PRIVATE.
        return StandInPhone.app().getSharedPreferences(SetRecorder.XML_NAME, 0);
    }

    @Test
    public void recordPauseResumeStop() throws Exception {
        launch(Intent.ACTION_MAIN, 0);
        tap(R.string.press_record);
        // After 2100 ms of recording, the timer shows 2 s and the service holds a foreground
        // notification.
        StandInPhone.advance(2100);
        assertEquals("00:00:02", text(R.id.timerView));
        assertEquals(activity.getString(R.string.recording), text(R.id.record_status));
        assertNotNull(notification());
        VUMeter meter = activity.findViewById(R.id.vumeter);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        meter.draw(canvas); // the frame the meter asks for
        meter.draw(canvas); // and a redraw the system asks for
        // Two draws leave exactly one UpdateRunnable in the main queue, so a redraw does not queue
        // a second update while one is pending.
        assertEquals(1, queued(VUMeter.class.getName() + "$UpdateRunnable"));
        // Recorded time works out as follows. 2100 ms plus the 400 ms before the pause tap makes
        // 2500. The pause lasts 1000 ms plus the 400 ms before the resume tap, 1400 ms. Then 1000
        // ms plus the 400 ms before Stop adds 1400, for 3900 ms in all.
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        assertEquals(activity.getString(R.string.record_pause), text(R.id.record_status));
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        tap(R.string.app_name_browse);

        // Stopping leaves state 0, removes the notification, saves rec001.amr with its duration in
        // the media store, and toasts where the file went.
        assertEquals(0, StandInPhone.service().getState());
        assertNull(notification());
        File file = take("rec001.amr");
        String[] row = row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file);
        assertEquals(file.getPath(), row[0]);
        assertEquals(3900, Long.parseLong(row[1]), 100); // the paused 1.4 s not in it
        assertEquals(activity.getString(R.string.save_as) + " " + activity.getString(R.string.saveinphone),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordForAnotherApp() throws Exception {
        // The record-sound action hides the plan and settings buttons. Stopping finishes with
        // RESULT_OK and a result Uri whose row is the saved file.
        launch(MediaStore.Audio.Media.RECORD_SOUND_ACTION, 0);
        assertNull(StandInPhone.find(activity.getWindow().getDecorView(), activity.getString(R.string.app_name_edit_plan)));
        assertNull(StandInPhone.find(activity.getWindow().getDecorView(), activity.getString(R.string.app_name_settings)));
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        tap(R.string.app_name_browse);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(take("rec001.amr").getPath(), row(shadowOf(activity).getResultIntent().getData(), null)[0]);
    }

    @Test
    public void listButtonOpensRecordings() throws Exception {
        launch(Intent.ACTION_MAIN, 0);
        // With nothing recorded, the list button opens the browse screen by its action.
        tap(R.string.app_name_browse);
        assertEquals("android.intent.action.BROWSE_FILE", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationPausesResumesAndStops() throws Exception {
        launch(Intent.ACTION_MAIN, 0);
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        // The notification's play/pause button pauses and resumes the service, and the screen
        // follows within a second. Its stop button saves the take and returns the screen to ready.
        press(R.id.statusbar_btn_play_pause);
        assertEquals(RecorderService.PAUSED, StandInPhone.service().getState());
        StandInPhone.advance(1000);
        assertEquals(activity.getString(R.string.record_pause), text(R.id.record_status));
        press(R.id.statusbar_btn_play_pause);
        assertEquals(RecorderService.RECORDING, StandInPhone.service().getState());
        press(R.id.statusbar_btn_stop);

        assertEquals(0, StandInPhone.service().getState());
        assertNull(notification());
        assertEquals(activity.getString(R.string.record_ready), text(R.id.title));
        assertNotNull(row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, take("rec001.amr")));
    }

    @Test
    public void storageEventsStopTheTake() throws Exception {
        StandInPhone.insertSdCard();
        // The setting sends recordings to the SD card, and ejecting the card mid-take stops it and
        // keeps what was recorded there.
        settings().edit().putString(StandInPhone.app().getString(R.string.key_storage), "sdcard").commit();
        launch(Intent.ACTION_MAIN, 0);
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        StandInPhone.ejectSdCard();
        assertEquals(0, StandInPhone.service().getState());
        File onCard = new File(StandInPhone.sdcard, "Recordings/rec001.amr");
        assertNotNull(row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, onCard));
        assertEquals(activity.getString(R.string.save_as) + " " + activity.getString(R.string.saveinsdcard),
                ShadowToast.getTextOfLatestToast());

        tap(R.string.press_record); // the card is gone: the setting falls back to the phone
        StandInPhone.advance(1000);
        assertEquals("phone", settings().getString(activity.getString(R.string.key_storage), null));
        // With only 1 MiB (1 << 20 bytes) free, the running take stops within a second with a
        // disk-full toast, and the file is kept.
        StandInPhone.setFreeSpace(StandInPhone.internal, 1 << 20);
        StandInPhone.advance(1000);
        assertEquals(0, StandInPhone.service().getState());
        assertTrue(toasted(R.string.disk_full));
        assertTrue(take("rec001.amr").exists());

        StandInPhone.setFreeSpace(StandInPhone.internal, StandInPhone.FREE_BYTES);
        tap(R.string.press_record);
        StandInPhone.advance(1000);
        // The storage-low broadcast stops the second take on the phone with its own toast. That
        // take is named rec002 because rec001 is taken.
        StandInPhone.app().sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        StandInPhone.idle();
        assertEquals(0, StandInPhone.service().getState());
        assertTrue(toasted(R.string.error_low_storage));
        assertFalse(take("rec002.amr").exists()); // a fatal error drops the take
    }

    @Test
    public void nextFreeNumberNamesTheTake() throws Exception {
        // The empty files take the .amr numbers 1, 2 and 4. rec003.wav does not block 003, so the
        // new take is rec003.amr and writes data into it.
        take("").mkdirs();
        for (String name : new String[] { "rec001.amr", "rec002.amr", "rec004.amr", "rec003.wav" }) {
            take(name).createNewFile();
        }
        launch(Intent.ACTION_MAIN, 0);
        tap(R.string.press_record);
        tap(R.string.app_name_browse);
        assertTrue(take("rec003.amr").length() > 0);

        // With every .amr number from 001 to 999 present, the next take writes into the existing
        // empty rec999.amr.
        for (int i = 5; i <= 999; i++) {
            take(String.format("rec%03d.amr", i)).createNewFile();
        }
        tap(R.string.press_record);
        tap(R.string.app_name_browse);
        assertTrue(take("rec999.amr").length() > 0); // no number past 999
        assertFalse(take("rec1000.amr").exists());
    }

    @Test
    public void recordRefusedWhenStorageFullOrUnmountedOrInACall() throws Exception {
        launch(Intent.ACTION_MAIN, 0);
        // Each refusal is checked by its own toast, and the condition is restored before the next
        // one: first 1 MiB free, then a call in progress, then no mounted storage.
        StandInPhone.setFreeSpace(StandInPhone.internal, 1 << 20);
        tap(R.string.press_record);
        assertTrue(toasted(R.string.disk_full));
        StandInPhone.setFreeSpace(StandInPhone.internal, StandInPhone.FREE_BYTES);

        StandInPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap(R.string.press_record);
        assertTrue(toasted(R.string.error_start_call));
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Clearing the volume list and marking external storage unmounted leaves nowhere to
        // record.
        shadowOf((StorageManager) activity.getSystemService(StorageManager.class)).resetStorageVolumeList();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(R.string.press_record);
        assertTrue(toasted(R.string.disk_unmount));

        // None of the three attempts started a take, so the state is 0, the title is ready, and
        // rec001.amr does not exist.
        StandInPhone.advance(1000);
        assertEquals(0, StandInPhone.service().getState());
        assertEquals(activity.getString(R.string.record_ready), text(R.id.title));
        assertFalse(take("rec001.amr").exists());
    }

    @Test
    public void maxSizeRules() throws Exception {
        // A limit of 1999 bytes is refused as too small before recording starts, and Back then
        // cancels the request.
        launch(Intent.ACTION_GET_CONTENT, 1999);
        tap(R.string.press_record);
        assertTrue(toasted(R.string.limit_too_min));
        assertEquals(0, StandInPhone.service().getState());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // With a 4000-byte limit, the take stops within 3 s with a toast. The saved file is
        // exactly 4000 bytes and is handed back to the caller.
        launch(Intent.ACTION_GET_CONTENT, 4000);
        tap(R.string.press_record);
        StandInPhone.advance(3000);
        assertEquals(0, StandInPhone.service().getState());
        assertTrue(toasted(R.string.error_max_mms));
        assertEquals(4000, take("rec001.amr").length());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(take("rec001.amr").getPath(), row(shadowOf(activity).getResultIntent().getData(), null)[0]);
    }
}
