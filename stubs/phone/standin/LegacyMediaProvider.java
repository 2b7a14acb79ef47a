// Stand-in for the phone's legacy media store (audio part): an SQLite table of audio files behind
// content://media/external/audio/media and its id URIs, with _data writable, as the pre-Q provider had.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;

public class LegacyMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, artist TEXT, album TEXT, is_music INTEGER, is_ringtone INTEGER)");
        return true;
    }

    private static String where(Uri uri, String selection) {
        if (!uri.getPathSegments().get(uri.getPathSegments().size() - 1).matches("\\d+")) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    private static void nameFromData(ContentValues values) {
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data != null && !values.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(data).getName());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        Cursor c = db.query("audio", projection, where(uri, selection), args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only _display_name is derived from _data in this stub; the platform media store also
        // fills columns such as date_added on insert.
        nameFromData(values);
        return changed(uri, ContentUris.withAppendedId(uri, db.insert("audio", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        nameFromData(values);
        return changed(uri, db.update("audio", values, where(uri, selection), args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return changed(uri, db.delete("audio", where(uri, selection), args));
    }

    // tells the cursors on the table that it changed, as the phone's media store does
    private <T> T changed(Uri uri, T result) {
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the platform media provider, which
        // returns types for its audio URIs.
        return null;
    }
}
