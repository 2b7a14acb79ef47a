package com.oppo.os;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * Stand-in for the phone vendor's storage environment: reads the phone's storage
 * volumes; the internal storage is the non-removable volume, the external sd card the
 * removable one (none when the phone has no sd card).
 */
public class OppoUsbEnvironment {

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public static File getInternalSdDirectory(Context context) {
        StorageVolume v = getVolume(context, false);
        return v == null ? Environment.getExternalStorageDirectory() : new File(v.getPath());
    }

    public static File getExternalSdDirectory(Context context) {
        StorageVolume v = getVolume(context, true);
        return v == null ? null : new File(v.getPath());
    }

    public static String getInternalSdState(Context context) {
        StorageVolume v = getVolume(context, false);
        return v == null ? Environment.getExternalStorageState() : v.getState();
    }

    public static String getExternalSdState(Context context) {
        StorageVolume v = getVolume(context, true);
        return v == null ? Environment.MEDIA_REMOVED : v.getState();
    }

    private static StorageVolume getVolume(Context context, boolean removable) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume v : sm.getVolumeList()) {
            if (v.isRemovable() == removable) {
                return v;
            }
        }
        return null;
    }
}
