/*
 * Resolves the device's internal and external storage paths and their mount states. Most queries
 * first call update, which re-reads the system volume list into the shared static path fields, so
 * each answer reflects the volumes present at call time. Non-removable volumes set the internal
 * path and removable ones the external path; when several of one kind exist, the last one listed
 * wins. Directory and state lookups for the external card, and both isXxxMounted checks, are
 * answered by OppoUsbEnvironment rather than by these cached paths.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.oppo.os.OppoUsbEnvironment;

import java.io.File;

public class OppoEnvironment {
    private static final String TAG = "OppoEnvironment";
    private static StorageManager mStorageManager = null;
    private static String internalSdDir = null;
    private static String externalSdDir = null;
    /**
     * Fallback returned by getInternalSdDirectory when no non-removable volume was found.
     */
    private static File DefaultStorage = OppoUsbEnvironment.getExternalStorageDirectory();

    /**
     * Both paths are reset to null first so that a volume gone since the previous call is not
     * reported; if the storage service is unavailable both stay null.
     */
    private static void update(Context context) {
        internalSdDir = null;
        externalSdDir = null;

        mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (null != mStorageManager) {
            StorageVolume[] volumes = mStorageManager.getVolumeList();
            Log.i(TAG, "the length of volumes[] is: " + volumes.length + " ,expected is 1 or 2 !");
            if (volumes != null) {
                for (int i = 0; i < volumes.length; i++) {
                    if (volumes[i].isRemovable()) {
                        externalSdDir = volumes[i].getPath();
                    } else {
                        internalSdDir = volumes[i].getPath();
                    }
                }
            }
        }
    }

    public static File getInternalSdDirectory(Context context) {
        update(context);

        return (internalSdDir == null) ? DefaultStorage : new File(internalSdDir);
    }

    public static File getExternalSdDirectory(Context context) {
        update(context);

        return OppoUsbEnvironment.getExternalSdDirectory(context);
    }

    public static String getInternalSdState(Context context) {
        update(context);

        // Null when no internal volume is known; otherwise the StorageManager state string for
        // that path.
        return (internalSdDir == null) ? null : (mStorageManager.getVolumeState(internalSdDir));
    }

    public static String getExternalSdState(Context context) {
        update(context);

        return OppoUsbEnvironment.getExternalSdState(context);
    }

    public static boolean isExternalSdSupported(Context context) {
        update(context);
        Log.i(TAG, "isExternalSdSupported externalSdDir is: " + externalSdDir);
        return externalSdDir != null;
    }

    public static boolean isInternalSdSupported(Context context) {
        update(context);
        Log.i(TAG, "isInternalSdSupported internalSdDir is: " + internalSdDir);
        return internalSdDir != null;
    }

    /**
     * Skips update and takes the state from OppoUsbEnvironment; a null state counts as not
     * mounted.
     */
    public static boolean isInternalSdMounted(Context context) {
        String res = OppoUsbEnvironment.getInternalSdState(context);
        return res == null ? false : res.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalSdMounted(Context context) {
        String res = OppoUsbEnvironment.getExternalSdState(context);
        return res == null ? false : res.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * A missing removable volume counts as removed; otherwise the result is true only for
     * MEDIA_REMOVED, so a card that is present but unmounted gives false.
     */
    public static boolean isExternalSDRemoved(Context context) {
        update(context);
        boolean result;
        if (externalSdDir == null) {
            result = true;
        } else {
            Log.i(TAG, "the state of volume is: " + mStorageManager.getVolumeState(externalSdDir));
            result = Environment.MEDIA_REMOVED.equals(mStorageManager
                    .getVolumeState(externalSdDir));
        }
        return result;
    }
}
