// The stand-in phone: what the phone's system does for the app and Robolectric does not. It sets up
// storage volumes (the phone and its sd card slot), the legacy media store, the vendor's framework
// resources and one call state for telephony; it starts the app's process afresh at boot, runs
// RecorderService as the system runs a service, fires alarms as its clock passes them and tells the
// media framework the durations of the files it holds.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.telephony.ITelephony;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.UUID;
import oppo.multimedia.soundrecorder.RecorderActivity;
import oppo.multimedia.soundrecorder.RecorderService;
import oppo.multimedia.soundrecorder.RecorderUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public final class StandInPhone {
    public static final long FREE_BYTES = 1L << 30;
    private static final File VENDOR_APK = new File("target/vendor.apk");

    private static ServiceController<RecorderService> service;
    public static File internal;
    public static File sdcard;
    private static boolean sdcardMounted;
    private static int startId;

    private StandInPhone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Boots the phone: internal storage mounted with free space, media store, vendor resources, telephony. */
    @SuppressWarnings("deprecation")
    public static void boot() {
        service = null;
        sdcard = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toFile();
        sdcardMounted = false;
        internal = Environment.getExternalStorageDirectory();
        internal.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(internal, FREE_BYTES);
        volumesChanged();
        Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
        freshProcess();
        if (app().getAssets().addAssetPath(VENDOR_APK.getAbsolutePath()) == 0) {
            throw new IllegalStateException("no vendor resources at " + VENDOR_APK);
        }
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class,
                (ITelephony) Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                        new Class<?>[] { ITelephony.class }, (proxy, method, args) -> {
                            if (method.getName().startsWith("getCallState")) {
                                return telephony.getCallState();
                            }
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                        }));
        serviceReady();
    }

    // the app's process starts afresh: its statics (settings adapter, last click time) as a new process has them.
    private static void freshProcess() {
        try {
            for (Object[] field : new Object[][] { { RecorderUtil.class, "sSettingAdapter", null },
                    { RecorderActivity.class, "mLastClick", 0L } }) {
                Field cached = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                cached.setAccessible(true);
                cached.set(null, field[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets how many bytes the file system holding dir has free. */
    public static void setFreeSpace(File dir, long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(dir, Math.max(blocks, 1) * 2, blocks, blocks);
    }

    /** Inserts a removable sd card in the phone's slot and mounts it, as the phone's mount service does. */
    public static void insertSdCard() {
        sdcardMounted = true;
        setFreeSpace(sdcard, FREE_BYTES);
        volumesChanged();
        broadcastMedia(Intent.ACTION_MEDIA_MOUNTED, sdcard);
    }

    /** Ejects the sd card: no longer mounted when the eject broadcast goes out, then removed. */
    public static void ejectSdCard() {
        sdcardMounted = false;
        volumesChanged();
        broadcastMedia(Intent.ACTION_MEDIA_EJECT, sdcard);
        broadcastMedia(Intent.ACTION_MEDIA_REMOVED, sdcard);
    }

    private static void volumesChanged() {
        StorageManager storage = (StorageManager) app().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(volume("internal", internal, Environment.MEDIA_MOUNTED, false));
        shadowOf(storage).addStorageVolume(volume("sdcard", sdcard,
                sdcardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED, true));
    }

    private static StorageVolume volume(String id, File path, String state, boolean removable) {
        return new StorageVolumeBuilder(id, path, id, Process.myUserHandle(), state)
                .setIsPrimary(!removable).setIsRemovable(removable).setFsUuid(UUID.randomUUID().toString()).build();
    }

    private static void broadcastMedia(String action, File volume) {
        app().sendBroadcast(new Intent(action, Uri.fromFile(volume)));
        idle();
    }

    /** The running RecorderService, created as the system creates it when it is first needed. */
    public static RecorderService service() {
        serviceReady();
        return service.get();
    }

    private static void serviceReady() {
        if (service == null) {
            service = Robolectric.buildService(RecorderService.class).create();
            shadowOf(app()).setComponentNameAndServiceForBindService(
                    new ComponentName(app(), RecorderService.class), service.get().onBind(null));
        }
    }

    /** Starts an activity the way the launcher or another app does, and brings it to the front. */
    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        serviceReady();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller.get();
    }

    /** The view under root that shows the text, where a finger taps a labelled control; null when none shows it. */
    public static View find(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs what is due now: the main looper's messages and every service intent that was started. */
    public static void idle() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                ComponentName target = started.getComponent();
                if (target == null || target.getClassName().equals(RecorderService.class.getName())) {
                    serviceReady();
                    service.get().onStartCommand(started, 0, ++startId);
                    more = true;
                }
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()
                    && shadowOf(app()).getBoundServiceConnections().isEmpty()) {
                service.destroy();
                service = null;
                more = true;
            }
        }
    }

    /** Lets time pass on the phone's clock in small steps, firing the alarms that fall due. */
    public static void advance(long millis) {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        for (long passed = 0; passed < millis; passed += Math.min(100, millis - passed)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
                boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long now = wall ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= now) {
                    Intent sent = shadowOf(alarm.operation).getSavedIntent();
                    if (sent.getComponent() == null && sent.getPackage() == null) {
                        sent.setPackage(app().getPackageName()); // as the system resolves a pre-21 app's action
                    }
                    shadow.fireAlarm(alarm);
                }
            }
            idle();
        }
    }

    /** A call rings, is answered or ends: both telephony views of the phone see the same state. */
    public static void setCallState(int state) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(state, "5550100");
        idle();
    }

    /** Tells the media framework how long a file on the phone plays. */
    public static void knowDuration(File file, long millis) {
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }
}
