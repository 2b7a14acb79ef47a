/*
 * Robolectric tests of the actions BrowseFile offers on a recording, and of the RecorderUtil
 * helpers behind its details dialog. Each test boots StandInPhone and lays down files with
 * recording(), which writes the bytes and adds the media-store row through the service. It then
 * opens the list, selects a row by tap or long-click and presses an option-bar button found by its
 * label. The outcome is read from the latest dialog, the next started activity, the service state,
 * the latest toast or the file itself. row() reads back the media-store row to compare ids,
 * durations and sizes.
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class RecordingActionsTest {
    /**
     * A fixed modification time, so the details date can be checked against the same instant
     * formatted as yyyy-MM-dd.
     */
    private static final long MODIFIED = 1_700_000_000_000L;

    @Before
    public void setUp() {
        StandInPhone.boot();
    }

    // a recording as the app leaves one: the file in the volume's recordings folder and its media-store row
    private static File recording(File volume, String name, int bytes, long modified) throws Exception {
        File file = new File(volume, StandInPhone.app().getString(R.string.store_dir) + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        file.setLastModified(modified);
        // The known duration is the length at 1600 bytes per second, so 1600 bytes give 1000 ms.
        StandInPhone.knowDuration(file, bytes * 1000L / 1600);
        // A refused row fails the test here rather than later in row().
        assertTrue(StandInPhone.service().addFiletoMediaDB(file.getPath()));
        return file;
    }

    private static long[] row(File file) {
        try (Cursor c = StandInPhone.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "duration", "_size" }, "_data=?", new String[] { file.getPath() }, null)) {
            // Exactly one row per path is required, so a duplicate or missing row fails here; the
            // result is _id, duration and _size in that order.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new long[] { c.getLong(0), c.getLong(1), c.getLong(2) };
        }
    }

    private static BrowseFile list() {
        return StandInPhone.start(BrowseFile.class, new Intent("android.intent.action.BROWSE_FILE"));
    }

    private static BrowseFile tapRow(int position) {
        BrowseFile list = list();
        tap(list, position);
        return list;
    }

    private static void tap(BrowseFile list, int position) {
        ListView rows = list.findViewById(R.id.browser_list);
        // getChildAt counts the rows now on screen, so it matches the adapter position only while
        // the list shows its first row, which holds for the one or two rows these tests create.
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        StandInPhone.idle();
    }

    private static void press(BrowseFile list, int title) {
        View button = StandInPhone.find(list.findViewById(R.id.oppo_option_menu_bar), list.getString(title));
        // A disabled button fails the test here instead of giving a click that does nothing.
        assertTrue(button.isEnabled());
        button.performClick();
        StandInPhone.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowNameTypeSizeDateAndPhonePath() throws Exception {
        recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED);
        press(tapRow(0), R.string.fileinfor);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("rec001.amr", text(details, R.id.details_file_name));
        assertEquals("amr", text(details, R.id.details_file_type));
        // 1600 bytes is 1600 / 1024 = 1.5625 K, shown rounded to one decimal.
        assertEquals("1.6K", text(details, R.id.details_file_size));
        assertTrue(text(details, R.id.details_file_date)
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date(MODIFIED))));
        // The volume's directory is shown by its label, R.string.phone, in place of its
        // file-system path.
        assertEquals(StandInPhone.app().getString(R.string.phone) + "/Recordings/rec001.amr",
                text(details, R.id.details_file_path));
    }

    @Test
    public void sendOffersAChooserWithTheFileUri() throws Exception {
        File file = recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED);
        BrowseFile list = tapRow(0);
        press(list, R.string.send);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsRingtoneNamesTheMediaStoreId() throws Exception {
        File file = recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED);
        BrowseFile list = tapRow(0);
        press(list, R.string.set_as);
        Intent ringtone = shadowOf(list).getNextStartedActivity();
        assertEquals("com.oppo.music.set_ringtone", ringtone.getAction());
        // The ringtone request carries the media-store _id of the chosen file, read back with
        // row().
        assertEquals(row(file)[0], ringtone.getLongExtra("audio_id", -1));
    }

    @Test
    public void continueRecordingAppendsToTheChosenFile() throws Exception {
        File file = recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED);
        BrowseFile list = tapRow(0);
        press(list, R.string.go_on);
        // Continuing closes the list, and the service is recording at once.
        assertTrue(list.isFinishing());
        assertEquals(RecorderService.RECORDING, StandInPhone.service().getState());
        StandInPhone.advance(2000);
        StandInPhone.app().startService(new Intent("com.oppo.recorder.service.stop", null, StandInPhone.app(),
                RecorderService.class)); // the notification's stop
        StandInPhone.idle();
        // 2000 ms at 1600 bytes per second adds at least 3200 bytes to the 1600 already there, so
        // at least 4800 in all.
        assertTrue(file.length() >= 1600 + 2 * 1600);
        // A single file in the folder shows the new audio was appended rather than saved as a new
        // take.
        assertEquals(1, file.getParentFile().list().length);
        long[] row = row(file);
        // The row follows the grown file: its duration is the length at 1600 bytes per second and
        // its size the byte count.
        assertEquals(file.length() * 1000 / 1600, row[1]);
        assertEquals(file.length(), row[2]);
    }

    @Test
    public void continueRecordingIsRefusedDuringACallAndOnAFullDisk() throws Exception {
        File file = recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED);
        // An off-hook call refuses continuing with a toast before anything starts.
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        BrowseFile list = tapRow(0);
        press(list, R.string.go_on);
        assertEquals(list.getString(R.string.error_start_call), ShadowToast.getTextOfLatestToast());
        StandInPhone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With 10 MiB free (10 << 20 bytes) the app still reports a full disk, so its free-space
        // threshold lies above that.
        StandInPhone.setFreeSpace(StandInPhone.internal, 10 << 20);
        press(list, R.string.go_on);
        assertEquals(list.getString(R.string.disk_full), ShadowToast.getTextOfLatestToast());
        // After both refusals the list stays open, the service is halted and the file keeps its
        // 1600 bytes.
        assertFalse(list.isFinishing());
        assertEquals(RecorderService.HALT_ON, StandInPhone.service().getState());
        assertEquals(1600, file.length());
    }

    @Test
    public void detailsFollowTheSelectionAndShowTheSdcardPath() throws Exception {
        StandInPhone.insertSdCard();
        // The phone copy is 60 s newer; the test expects it at row 0 and the sd-card copy, with
        // the same name, at row 1, so only the path label tells them apart.
        recording(StandInPhone.internal, "rec001.amr", 1600, MODIFIED + 60_000);
        recording(StandInPhone.sdcard, "rec001.amr", 1600, MODIFIED);
        BrowseFile list = list();
        ListView rows = list.findViewById(R.id.browser_list);
        // A long-click on row 1 must also select it for the details button.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        press(list, R.string.fileinfor);
        assertEquals(list.getString(R.string.sdcard) + "/Recordings/rec001.amr",
                text(ShadowDialog.getLatestDialog(), R.id.details_file_path));
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping row 1 and then row 0 checks that the selection moves back to the phone copy.
        tap(list, 1);
        tap(list, 0);
        press(list, R.string.fileinfor);
        assertEquals(list.getString(R.string.phone) + "/Recordings/rec001.amr",
                text(ShadowDialog.getLatestDialog(), R.id.details_file_path));
    }

    @Test
    public void sizeRoundsToOneDecimalInItsUnitAndAMissingFileHasNoSizeOrDate() throws Exception {
        File file = new File(StandInPhone.internal, "size");
        // 1023 bytes stay in B and 1024 is 1.0K; 1587 / 1024 = 1.5498 rounds down to 1.5K while
        // 1588 / 1024 = 1.5508 rounds up to 1.6K; 1572864 bytes is 1.5 MiB, shown as 1.5M.
        int[] sizes = { 1023, 1024, 1587, 1588, 0x100000 * 3 / 2 };
        String[] shown = { "1023.0B", "1.0K", "1.5K", "1.6K", "1.5M" };
        for (int i = 0; i < sizes.length; i++) {
            Files.write(file.toPath(), new byte[sizes[i]]);
            assertEquals(shown[i], RecorderUtil.getFileSize_String(file.getPath()));
        }
        // A missing file and an empty path both give -1, and a missing file has a null date.
        assertEquals(-1, RecorderUtil.getFileSize_Long(new File(StandInPhone.internal, "none").getPath()));
        assertEquals(-1, RecorderUtil.getFileSize_Long(""));
        assertNull(RecorderUtil.getFileDate_String(StandInPhone.app(), "/none/rec001.amr"));
    }

    @Test
    public void nameAndTypeComeFromTheLastSlashAndDot() {
        // The name is everything after the last slash and the type everything after the last dot,
        // so the inner dot of "my.take" stays in the name; a path with no slash is its own name.
        assertEquals("my.take.wav", RecorderUtil.getFileName("/sd/Recordings/my.take.wav"));
        assertEquals("wav", RecorderUtil.getFileType("/sd/Recordings/my.take.wav"));
        assertEquals("rec001.amr", RecorderUtil.getFileName("rec001.amr"));
    }
}
