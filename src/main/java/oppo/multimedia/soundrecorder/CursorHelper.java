/*
 * Queries the media store for recordings and wraps the result for the file list. queryAudioFiles
 * keeps only files of the three accepted MIME types whose path starts with the phone or sdcard
 * directory from the settings adapter, newest modification first. getSimpleCursorAdapter hands
 * that cursor to MySimpleCursorAdapter. The index constants are positions in PROJECTION, and the
 * adapter uses them to read cursor columns.
 */
package oppo.multimedia.soundrecorder;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

class CursorHelper {
    private static final String TAG = "BrowseFile";

    /**
     * These indexes must follow PROJECTION's order, where 0 is _ID; DATA_INDEX and PATH_INDEX both
     * name column 4, the _data column.
     */
    public static final int DISPLAY_NAME_INDEX = 1;

    public static final int DATE_ADDED_INDEX = 2;

    public static final int SIZE_INDEX = 3;

    public static final int DATA_INDEX = 4;

    public static final int PATH_INDEX = 4;

    public static final int DURATION_INDEX = 5;

    public static final int DATE_MODIFIED_INDEX = 6;

    interface Index {

        int DISPLAY_NAME = 1;

        int DATE_ADDED = 2;

        int SIZE = 3;

        int DATA = 4;

        int DURATION = 5;

        int DATE_MODIFIED = 6;
    }

    /**
     * There is one value per ? in the where clause, in order, so the count here and the three
     * placeholders must stay equal.
     */
    private static final String[] sAcceptableAudioTypes = new String[] {
            "audio/amr", "audio/x-wav", "audio/mpeg"
    };

    public static final Uri RECORD_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED
    };

    private static String getWhereClause(Context c) {
        StringBuilder where = new StringBuilder();
        SettingsAdapter sa = RecorderUtil.getSettingsAdapter(c);

        // Each directory becomes a prefix LIKE pattern: a value such as /sdcard/Recordings matches
        // /sdcard/Recordings/a.amr.
        String dirPhone = (String) sa.get("phone");
        String dirSdcard = (String) sa.get("sdcard");
        where.append("(mime_type in (?, ?, ?)) AND ");
        where.append("(_data LIKE '" + dirPhone + "%'");
        where.append(" OR ");
        where.append("_data LIKE '" + dirSdcard + "%')");
        return where.toString();
    }

    /**
     * @param c
     * @return a cursor over the recorded audio files in the phone and sdcard directories
     */
    public static Cursor queryAudioFiles(Context c) {
        ContentResolver resolver = c.getContentResolver();

        // Sorted by date_modified descending, with title descending breaking ties.
        return resolver.query(BrowseFile.AUDIO_BASE_URI, PROJECTION, getWhereClause(c),
                sAcceptableAudioTypes, "date_modified DESC,title DESC");
    }

    /**
     * @param c
     * @param lv
     * @return get a MySimpleCursorAdapter to be used in a ListView
     */
    public static MySimpleCursorAdapter getSimpleCursorAdapter(Context c, ListView lv) {
        // Stays null, and null is returned, when either argument is null.
        MySimpleCursorAdapter cursorAdapter = null;
        if (c != null && lv != null) {
            // MySimpleCursorAdapter overrides bindView without calling super, so this mapping does
            // not decide the shown text: text1 ends up showing the date modified and text2 the
            // duration.
            String[] from = new String[] {
                    PROJECTION[DISPLAY_NAME_INDEX], PROJECTION[DATE_ADDED_INDEX],
                    PROJECTION[SIZE_INDEX]
            };
            int[] to = new int[] {
                    R.id.text0, R.id.text1, R.id.text2
            };

            cursorAdapter = new MySimpleCursorAdapter(c, R.layout.list_row,
                    queryAudioFiles(c), from, to, lv);
        }

        return cursorAdapter;
    }
}
