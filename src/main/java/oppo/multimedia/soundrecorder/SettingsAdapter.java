/*
 * Reads recorder settings stored as strings in a private shared-preferences file and translates
 * them into values for the recorder. Storage choices become directory paths, format choices become
 * output-format codes and quality choices become quality constants, while the file prefix comes
 * back as the stored string. The constructor must run before either get method, since it fills the
 * static context, the storage paths and both lookup tables. loadDefaultSetting writes the default
 * strings back and cancels scheduled plans through PlanIO.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;

import com.oppo.os.OppoUsbEnvironment;

import java.io.File;
import java.util.HashMap;

public class SettingsAdapter {

    /**
     * Static, so each new instance replaces the context that every instance and the get methods
     * use.
     */
    private static Context mContext;
    /**
     * Maps a stored setting string such as "sdcard" or "high" to the value returned by get; a
     * string not listed here yields null.
     */
    private HashMap<String, Object> mMap;
    /**
     * Maps a preference key's resource id to the resource id of its default value, for the four
     * keys get(int) can read.
     */
    private HashMap<Integer, Integer> mDefaultMap;
    public static final int QUALITY_NORMAL = 2;
    public static final int QUALITY_HIGH = 3;
    public static String STORAGE_SDCARD;
    public static String STORAGE_PHONE;
    private static final String TAG = "SettingsAdapter";
    SettingsAdapter(Context context) {
        mContext = context;

         // Prefers the external SD card directory when one exists, otherwise falls back to the
         // primary external storage path.
         if (OppoUsbEnvironment.getExternalSdDirectory(mContext) != null) {
             STORAGE_SDCARD = OppoUsbEnvironment.getExternalSdDirectory(mContext).getPath();
         } else {
             STORAGE_SDCARD = OppoUsbEnvironment.getExternalStorageDirectory().getPath();
         }
         STORAGE_PHONE = OppoUsbEnvironment.getInternalSdDirectory(mContext).getPath();

        mMap = new HashMap<String, Object>();
        String storeDir =context.getString(R.string.store_dir);
        // Each storage path is the storage root plus the store_dir folder name.
        mMap.put("phone", STORAGE_PHONE + File.separatorChar + storeDir);
        mMap.put("sdcard", STORAGE_SDCARD + File.separatorChar + storeDir);
        // output format codes for each file type
        mMap.put("amr", MediaRecorder.OutputFormat.AMR_NB);
        mMap.put("wav", 11);
        mMap.put("mp3", 9);
        mMap.put("normal", QUALITY_NORMAL);
        mMap.put("high", QUALITY_HIGH);
        mDefaultMap = new HashMap<Integer, Integer>(); 
        mDefaultMap.put(R.string.key_format, R.string.default_format);
        mDefaultMap.put(R.string.key_quality, R.string.default_quality);
        mDefaultMap.put(R.string.key_storage, R.string.default_storage);
        mDefaultMap.put(R.string.key_file_prefix, R.string.default_prefix);
     }
    /**
     * get value keyId in preferences
     */
    public Object get(int keyId) {
        // The resource id gives the key name; a missing preference falls back to the string from
        // its default resource.
        String theKey = mContext.getString(keyId);
        Object string = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE).getString(
        		theKey, mContext.getString(mDefaultMap.get(keyId)));
        // The prefix is free text, so it is returned unchanged; every other stored string is
        // translated through mMap.
        if (keyId == R.string.key_file_prefix) {
            return string;
        }
        return mMap.get(string);
    }
    /** 
     * get value key in preferences 
     */ 
    public Object get(String key) {
        DebugUtil.Logv(TAG, "get\t key= " + key);
        // Apart from the prefix key, the argument is looked up directly in mMap, so callers pass a
        // stored value such as "mp3" rather than a preference key.
        if(key.equals(mContext.getString(R.string.key_file_prefix))){
        	return mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE).getString(
        		key,mContext.getString(mDefaultMap.get(R.string.key_file_prefix)));
        }
    return mMap.get(key);
    }
    
    /*
     * restore the setting form default to recorder-setting
     */
    public static void loadDefaultSetting (Context c) {
        DebugUtil.Logi(TAG, "LoadDefaultSetting");
        SharedPreferences perf = c.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
        // Each default is written in its own edit and committed synchronously.
        perf.edit().putString(c.getString(R.string.key_file_prefix), 
                c.getString(R.string.default_prefix)).commit();
        perf.edit().putString(c.getString(R.string.key_format), 
                c.getString(R.string.default_format)).commit();
        perf.edit().putString(c.getString(R.string.key_quality), 
                c.getString(R.string.default_quality)).commit();
        perf.edit().putString(c.getString(R.string.key_storage), 
                c.getString(R.string.default_storage)).commit();

        // Resetting also cancels the saved plan and the last alarm.
        PlanIO outPlan = new PlanIO(c);
        outPlan.cancelPlan(c);
        outPlan.cancelLastAlarm(null);
    }
}
