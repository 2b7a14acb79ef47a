/*
 * Drives the recordings browser screen end to end. Each test files recordings through the recorder
 * service into the internal or SD card storage folder, then starts BrowseFile with the browse
 * action. It then works the list, the option bar and the dialogs, and checks the rows, the player,
 * the notification, the files on disk and the media store. The started activity and its list view
 * are kept in two shared fields, so browse() has to run after the recordings are filed and before
 * any helper that reads the list. Work that the app posts runs when a test idles or advances the
 * clock, and confirm() joins the app's worker threads before any results are checked.
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class BrowseFileTest {
    // noon UTC, so the listed date is the same in every time zone
    private static final long DAY1 = 1583409600000L; // 2020-03-05
    /**
     * DAY2 is DAY1 plus 86400000 ms, which is one day, so its row is newer and its listed date is
     * the next day. DAY3 is one more day on.
     */
    private static final long DAY2 = DAY1 + 86400000L;
    private static final long DAY3 = DAY2 + 86400000L;

    /**
     * These hold the activity and list from the latest browse(). They stay null until it runs, so
     * every helper that reads them needs browse() first.
     */
    private BrowseFile b;
    private ListView list;

    @Before
    public void setUp() {
        StandInPhone.boot();
    }

    // a recording as the app's service files it: the file in the storage folder and its media-store row
    private static File record(File volume, String name, long ms, long modified) throws Exception {
        File f = new File(volume, "Recordings/" + name);
        f.getParentFile().mkdirs();
        // The 1600 zero bytes give the file a nonzero size, and the parent Recordings folder is
        // created on first use.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1600]);
        }
        // The list is expected to order by this time, newest first, and to show its date.
        f.setLastModified(modified);
        // Registers the playing length in milliseconds that the app reads for this file. It sets
        // the duration column and the player's end time.
        StandInPhone.knowDuration(f, ms);
        // The row is added through the service as a real take would be. The assert stops the test
        // at once if the media store insert is refused, instead of letting later list checks fail.
        assertTrue(StandInPhone.service().addFiletoMediaDB(f.getPath()));
        return f;
    }

    private void browse() {
        // Opens the browser with the same action that the recorder's list button sends, and keeps
        // the list view for rows(), tap() and checked().
        b = StandInPhone.start(BrowseFile.class, new Intent("android.intent.action.BROWSE_FILE"));
        list = b.findViewById(R.id.browser_list);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Reads only the children laid out in the list view, not every adapter item, which covers
        // the three or fewer recordings each test files.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.text0));
        }
        return names;
    }

    private void tap(int pos) {
        // Clicks the row as a real tap would, then idles so posted work such as starting playback
        // or toggling a check has run before the caller checks.
        list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
        StandInPhone.idle();
    }

    // taps the option bar or action bar button that shows the string
    private void click(int label) {
        // Finds the first view in the window that shows this text, so the label must be unique on
        // screen. The 100 ms advance lets the action's posted work run.
        StandInPhone.find(b.getWindow().getDecorView(), b.getString(label)).performClick();
        StandInPhone.advance(100);
    }

    private static String notice() {
        // Reads the notification posted with id 0 and gives null once there is none, which the
        // playback test uses to see the player shut down.
        Notification n = shadowOf((NotificationManager) StandInPhone.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static List<String> mediaStore(String column) {
        List<String> values = new ArrayList<>();
        // Rows are sorted by the _data path, so the results compare directly with lists of paths
        // in file-name order.
        try (Cursor c = StandInPhone.app().getContentResolver().query(BrowseFile.AUDIO_BASE_URI,
                new String[] { column }, null, null, "_data")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    // confirms the dialog and waits for the worker thread the app starts
    private static void confirm(DialogInterface dialog) throws InterruptedException {
        // Takes a snapshot of the live threads before the click, so that only threads started by
        // the click are joined. A Thread without a given name is named Thread-N, which tells the
        // worker apart from other new threads.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                // Joining makes sure the file and media-store work has finished before the 100 ms
                // advance delivers its posted results to the screen.
                t.join();
            }
        }
        StandInPhone.advance(100);
    }

    private String toast() {
        // Idles first, so a toast posted in reaction to an edit or a click is shown before the
        // latest toast is read.
        StandInPhone.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browseListsBothFoldersNewestFirst() throws Exception {
        StandInPhone.insertSdCard();
        record(StandInPhone.internal, "rec001.amr", 65000, DAY1);
        record(StandInPhone.sdcard, "rec002.amr", 5000, DAY2);
        browse();
        // Both folders feed one list. rec002 (DAY2) lists above rec001 (DAY1), 5000 ms shows as 5
        // s, 65000 ms shows as 1 min 5 s, and the counter's total is 2.
        assertEquals(List.of("rec002.amr", "rec001.amr"), rows());
        assertEquals("2020-03-06", text(list.getChildAt(0), R.id.text1));
        assertEquals("5 s", text(list.getChildAt(0), R.id.text2));
        assertEquals("1 min 5 s", text(list.getChildAt(1), R.id.text2));
        assertEquals("0/2", text(b.getWindow().getDecorView(), R.id.player_number));
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        browse();
        // With no recordings, the list layout is hidden, the empty layout shows its message, and
        // the Edit button is disabled.
        assertEquals(View.GONE, b.findViewById(R.id.normal_layout).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(b.getString(R.string.no_record_file), text(b.getWindow().getDecorView(), R.id.bottle));
        assertFalse(StandInPhone.find(b.getWindow().getDecorView(), b.getString(R.string.edit)).isEnabled());
    }

    @Test
    public void tapPlaysPausesSeeksAndStopsAtTheEnd() throws Exception {
        record(StandInPhone.internal, "rec001.amr", 10000, DAY1);
        browse();
        View screen = b.getWindow().getDecorView();
        // The first tap starts the 10 s take. One second later the elapsed time reads 1 s against
        // a total of 10 s, and the notification title says it is playing.
        tap(0);
        StandInPhone.advance(1000);
        assertEquals(View.VISIBLE, b.findViewById(R.id.playerzoom).getVisibility());
        assertEquals("00:00:01", text(screen, R.id.player_time01));
        assertEquals("00:00:10", text(screen, R.id.player_time02));
        assertEquals(b.getString(R.string.play_record), notice());
        // The second tap pauses. Another second passes, but the elapsed time stays at 1 s and the
        // notification switches to its paused title.
        tap(0);
        StandInPhone.advance(1000);
        assertEquals("00:00:01", text(screen, R.id.player_time01));
        assertEquals(b.getString(R.string.pause_recordfile), notice());
        // The third tap resumes from where playback paused, so one more second brings the clock to
        // 2 s.
        tap(0);
        StandInPhone.advance(1000);
        assertEquals("00:00:02", text(screen, R.id.player_time01));
        assertEquals(b.getString(R.string.play_record), notice());

        MySeekBar bar = b.findViewById(R.id.playerseekbar);
        // A tap at half the bar's width seeks to half of 10 s, so the elapsed time jumps to 5 s.
        float middle = bar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, middle, 1, 0));
        StandInPhone.advance(100);
        assertEquals("00:00:05", text(screen, R.id.player_time01));

        // The remaining 5 s play to the end of the take, which closes the player and removes the
        // notification.
        StandInPhone.advance(5000);
        assertEquals(View.GONE, b.findViewById(R.id.playerzoom).getVisibility());
        assertNull(notice());
    }

    @Test
    public void deleteSeveralInEditMode() throws Exception {
        File f1 = record(StandInPhone.internal, "rec001.amr", 1000, DAY1);
        File f2 = record(StandInPhone.internal, "rec002.amr", 1000, DAY2);
        File f3 = record(StandInPhone.internal, "rec003.amr", 1000, DAY3);
        browse();
        // In edit mode, Select all checks all 3 rows and Cancel all clears them again.
        click(R.string.edit);
        click(R.string.select_all);
        assertEquals(3, checked());
        click(R.string.cancel_all);
        assertEquals(0, checked());
        // Rows are newest first, so row 0 is rec003 and row 2 is rec001. Tapping both checks f3
        // and f1 and leaves f2 unchecked.
        tap(0);
        tap(2);
        click(R.string.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(b.getString(R.string.confirm_delete_message2), shadowOf(dialog).getMessage());
        // Once the worker thread deletes both, only f2 remains on disk, in the media store and in
        // the list. The counter's total drops to 1 and Edit is enabled again.
        confirm(dialog);
        assertFalse(f1.exists() || f3.exists());
        assertTrue(f2.exists());
        assertEquals(List.of(f2.getPath()), mediaStore("_data"));
        assertEquals(List.of("rec002.amr"), rows());
        assertEquals("0/1", text(b.getWindow().getDecorView(), R.id.player_number));
        assertTrue(StandInPhone.find(b.getWindow().getDecorView(), b.getString(R.string.edit)).isEnabled());
    }

    private int checked() {
        int n = 0;
        // Counts over the adapter's full item count, not just the laid-out children, using the
        // list's checked positions.
        for (int i = 0; i < list.getCount(); i++) {
            n += list.getCheckedItemPositions().get(i) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void deleteOneByLongPressLeavesTheEmptyView() throws Exception {
        File f = record(StandInPhone.internal, "rec001.amr", 1000, DAY1);
        browse();
        // A long press on the only row followed by Delete asks about that one file by its quoted
        // name, not with the several-files message.
        list.getChildAt(0).performLongClick();
        click(R.string.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"rec001.amr\"?", shadowOf(dialog).getMessage().toString());
        confirm(dialog);
        assertFalse(f.exists());
        // Deleting the last recording leaves the media store empty and brings back the empty view.
        assertTrue(mediaStore("_data").isEmpty());
        assertEquals(View.VISIBLE, b.findViewById(R.id.empty_layout).getVisibility());
    }

    private EditText openRename() {
        // Taps row 0 and chooses Rename, then returns the text field of the dialog that opens.
        tap(0);
        click(R.string.rename);
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(201457664);
    }

    @Test
    public void renameRenamesFileAndMediaStore() throws Exception {
        File f = record(StandInPhone.internal, "rec001.amr", 1000, DAY1);
        browse();
        EditText name = openRename();
        // The field starts with the name minus its .amr extension. Confirming memo renames the
        // file to memo.amr in the same folder, updates both the path and the title in the media
        // store, and closes the dialog.
        assertEquals("rec001", name.getText().toString());
        name.setText("memo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        confirm(dialog);
        assertFalse(dialog.isShowing());
        File renamed = new File(f.getParent(), "memo.amr");
        assertTrue(renamed.exists() && !f.exists());
        assertEquals(List.of(renamed.getPath()), mediaStore("_data"));
        assertEquals(List.of("memo"), mediaStore("title"));
        assertEquals(List.of("memo.amr"), rows());
    }

    @Test
    public void renameRefusesBadNames() throws Exception {
        File f = record(StandInPhone.internal, "rec001.amr", 1000, DAY1);
        File other = record(StandInPhone.internal, "rec002.amr", 1000, DAY2);
        browse();
        // Rows are newest first, so the long press on row 1 picks the older rec001.
        list.getChildAt(1).performLongClick();
        click(R.string.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(201457664);
        assertEquals("rec001", name.getText().toString());

        // Each refused edit shows its toast and is undone. A question mark, a leading dot and 42
        // extra characters all leave the field back at rec001.
        name.getText().append("?");
        assertEquals(b.getString(R.string.error_strange_filename), toast());
        name.getText().insert(0, ".");
        assertEquals(b.getString(R.string.error_has_dot_at_first), toast());
        name.getText().append("x".repeat(42));
        assertEquals(b.getString(R.string.namelength_outofrange), toast());
        assertEquals("rec001", name.getText().toString());
        // Appending 41 characters is accepted, so the 6-character name plus 41 gives 47, which
        // must equal MAX_RENAME_FILELEN. The 42 added earlier made 48 and were refused.
        name.getText().append("x".repeat(41));
        assertEquals(BrowseFile.MAX_RENAME_FILELEN, name.length());

        // On confirm, a blank name and the name of an existing recording are both refused with
        // their toasts. The dialog stays open, and neither file nor media-store row changes.
        name.setText(" ");
        confirm(dialog);
        assertEquals(b.getString(R.string.error_none_filename), toast());
        name.setText("rec002");
        confirm(dialog);
        assertEquals(b.getString(R.string.error_title), toast());
        assertTrue(dialog.isShowing() && f.exists() && other.exists());
        assertEquals(List.of(f.getPath(), other.getPath()), mediaStore("_data"));
    }

    @Test
    public void seekBarDragIsClampedToTheTrackAndIgnoredWhenDisabled() {
        MySeekBar bar = new MySeekBar(StandInPhone.app());
        int margin = StandInPhone.app().getResources().getDimensionPixelSize(R.dimen.seekbar_layout_margin);
        // The bar is laid out with the margin on each side, which leaves a 200 px track for a
        // maximum of 1000, so each pixel is 5 units.
        bar.layout(0, 0, 200 + 2 * margin, 20);
        bar.setMax(1000);
        List<Integer> seen = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new MySeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser) {
                seen.add(progress);
            }

            public void onStartTrackingTouch(MySeekBar seekBar) {
                seen.add(-1);
            }

            public void onStopTrackingTouch(MySeekBar seekBar) {
                seen.add(-2);
            }
        });
        // Down at 50 px into the track reports start (-1) and then 50 * 5 = 250. Moving to 70 px
        // gives 350, moving far right or far left clamps to 1000 and 0, and lifting reports stop
        // (-2).
        touch(bar, MotionEvent.ACTION_DOWN, 50 + margin);
        touch(bar, MotionEvent.ACTION_MOVE, 70 + margin);
        touch(bar, MotionEvent.ACTION_MOVE, 1000);
        touch(bar, MotionEvent.ACTION_MOVE, -1000);
        touch(bar, MotionEvent.ACTION_UP, -1000);
        assertEquals(List.of(-1, 250, 350, 1000, 0, -2), seen);
        seen.clear();
        // Once disabled, the bar refuses the touch, so dispatch returns false and no listener
        // callback fires.
        bar.setEnabled(false);
        assertFalse(touch(bar, MotionEvent.ACTION_DOWN, 50));
        assertTrue(seen.isEmpty());
    }

    private static boolean touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event sits at y = 1 with no meta state, and its down time and event time are both
        // now.
        return v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 1, 0));
    }
}
