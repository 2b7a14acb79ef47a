/*
 * Robolectric tests of the SetRecorder settings screen and the preferences it writes. open()
 * starts the screen. choose() and prefix() click its list rows by position, 0 to 3 for format,
 * quality, storage and prefix, and then answer the dialog the row opens. ok() presses the open
 * dialog's positive button. Other tests set the preferences directly through chosen(), reset them
 * with the restore-defaults broadcast, or read them back as recorder values through
 * RecorderUtil.getSettingsAdapter.
 */
package oppo.multimedia.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import java.io.File;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInPhone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SetRecorder s;

    @Before
    public void setUp() {
        StandInPhone.boot();
    }

    @Test
    public void choicesShowAsSummaryAndDriveTheNextRecording() throws Exception {
        StandInPhone.insertSdCard();
        open();
        // Picks item 1 in each of the format, quality and storage dialogs; the storage dialog has
        // a second item only because the sd card was inserted.
        choose(R.string.key_format, 0, 1);
        choose(R.string.key_quality, 1, 1);
        choose(R.string.key_storage, 2, 1);
        prefix().setText("memo");
        ok();
        assertEquals("WAV", summary(R.string.key_format));
        assertEquals("High", summary(R.string.key_quality));
        assertEquals(s.getString(R.string.sdcard), summary(R.string.key_storage));
        assertEquals("memo", summary(R.string.key_file_prefix));
        RecorderService service = StandInPhone.service();
        // The service is driven directly for one second, so the take uses the saved choices.
        service.start();
        StandInPhone.advance(1000);
        service.stop();
        StandInPhone.idle();
        // The name is the prefix plus 001 with the chosen extension, on the sd card, and one
        // second must give at least 16000 bytes.
        assertTrue(new File(StandInPhone.sdcard, "Recordings/memo001.wav").length() >= 16000);
    }

    @Test
    public void restoreDefaultsResetsTheSettingsAndCancelsThePlan() {
        chosen("memo");
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, 1);
        Calendar to = (Calendar) from.clone();
        to.add(Calendar.HOUR_OF_DAY, 1);
        NewPlanIO plan = new NewPlanIO(StandInPhone.app());
        plan.setTimeType(NewPlanIO.TIME_TYPE_FROM_TO);
        // A from-to plan that starts tomorrow and lasts an hour, so an alarm is pending when
        // defaults are restored.
        plan.write(new Calendar[] { from, to });
        StandInPhone.app().sendBroadcast(new Intent(LoadDefaultReceiver.RESTORE_DEFAULT_SETTINGS_ACTION));
        StandInPhone.idle();
        assertEquals("amr", pref(R.string.key_format));
        assertEquals("normal", pref(R.string.key_quality));
        assertEquals("phone", pref(R.string.key_storage));
        assertEquals("rec", pref(R.string.key_file_prefix));
        // The plan's flag must be cleared, since the default of true would fail, and no alarm may
        // remain.
        assertFalse(prefs().getBoolean(PlanIO.KEY_IS_VALID, true));
        assertTrue(shadowOf((AlarmManager) StandInPhone.app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }

    @Test
    public void storageOffersWhatIsMounted() {
        open();
        ListPreference storage = (ListPreference) s.findPreference(key(R.string.key_storage));
        assertArrayEquals(new String[] { s.getString(R.string.phone) }, storage.getEntries());
        StandInPhone.insertSdCard();
        // Inserting the card adds its entry to the open preference at once.
        assertEquals(2, storage.getEntries().length);
        choose(R.string.key_storage, 2, 1);
        StandInPhone.ejectSdCard();
        assertArrayEquals(new String[] { s.getString(R.string.phone) }, storage.getEntries());
        // Ejecting the chosen card leaves only the phone entry and resets the value to "phone".
        assertEquals("phone", storage.getValue());
    }

    @Test
    public void prefixRefusesEmptyIllegalCharactersEmojiLeadingDotAndOverLength() {
        open();
        EditText e = prefix();
        // Each refused edit leaves the text at "rec" and shows its toast: '?' and a two-char emoji
        // (a surrogate pair) count as strange names, and a leading dot has its own message.
        e.append("?");
        refused(e, R.string.error_strange_filename);
        e.append("\uD83D\uDE01");
        refused(e, R.string.error_strange_filename);
        e.getText().insert(0, ".");
        refused(e, R.string.error_has_dot_at_first);
        e.setText(new String(new char[47]).replace('\0', 'a'));
        // With 47 characters typed, one more is dropped, so 47 is the limit.
        e.append("b");
        assertEquals(47, e.length());
        e.setText("");
        // An empty prefix is accepted by the field but refused on OK with a toast, and the summary
        // keeps "rec".
        ok();
        assertEquals(s.getString(R.string.error_none_filename), ShadowToast.getTextOfLatestToast());
        assertEquals("rec", summary(R.string.key_file_prefix));
    }

    @Test
    public void adapterMapsEachChoiceToTheRecordersValue() throws Exception {
        StandInPhone.insertSdCard();
        SettingsAdapter a = RecorderUtil.getSettingsAdapter(StandInPhone.app());
        // The default format maps to 3 and quality to QUALITY_NORMAL, and storage becomes the
        // internal volume's Recordings folder.
        assertEquals(3, a.get(R.string.key_format));
        assertEquals(SettingsAdapter.QUALITY_NORMAL, a.get(R.string.key_quality));
        assertEquals(new File(StandInPhone.internal, "Recordings").getPath(), a.get(R.string.key_storage));
        assertEquals("rec", a.get(R.string.key_file_prefix));
        chosen("x");
        assertEquals(9, a.get(R.string.key_format));
        assertEquals(SettingsAdapter.QUALITY_HIGH, a.get(R.string.key_quality));
        assertEquals(new File(StandInPhone.sdcard, "Recordings").getPath(), a.get(R.string.key_storage));
        // get takes a key string as well as a resource id, and the value "wav" passed directly
        // gives 11.
        assertEquals("x", a.get(key(R.string.key_file_prefix)));
        assertEquals(11, a.get("wav"));
    }

    private void open() {
        s = StandInPhone.start(SetRecorder.class, new Intent(StandInPhone.app(), SetRecorder.class));
    }

    private static String key(int id) {
        return StandInPhone.app().getString(id);
    }

    private static SharedPreferences prefs() {
        return StandInPhone.app().getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
    }

    /** Settings as a user chose them: mp3, high quality, the sd card and the given prefix. */
    private static void chosen(String prefix) {
        prefs().edit().putString(key(R.string.key_format), "mp3").putString(key(R.string.key_quality), "high")
                .putString(key(R.string.key_storage), "sdcard").putString(key(R.string.key_file_prefix), prefix)
                .commit();
    }

    private static String pref(int key) {
        return prefs().getString(key(key), null);
    }

    private String summary(int key) {
        return String.valueOf(s.findPreference(key(key)).getSummary());
    }

    private void choose(int key, int row, int item) {
        // Clicks the list row at that position; the dialog it opens is then answered by item
        // index.
        s.getListView().performItemClick(null, row, 0);
        StandInPhone.idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        StandInPhone.idle();
    }

    private EditText prefix() {
        s.getListView().performItemClick(null, 3, 0);
        StandInPhone.idle();
        return ((EditTextPreference) s.findPreference(key(R.string.key_file_prefix))).getEditText();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInPhone.idle();
    }

    private void refused(EditText e, int toast) {
        assertEquals("rec", e.getText().toString());
        assertEquals(s.getString(toast), ShadowToast.getTextOfLatestToast());
        // Clearing toasts keeps a later check from passing on this one.
        ShadowToast.reset();
    }
}
