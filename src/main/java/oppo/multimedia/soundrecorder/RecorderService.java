/*
 * Runs audio recording as an Android service. It configures the recorder, picks a new numbered
 * output file or reopens an existing one for appending, and tracks progress in mState (HALT_ON,
 * RECORDING, PAUSED, RECORDFILE_SAVING). Clients reach it through the bound IRecorderService stub
 * or through start intents, and those requests map onto start(), pause(), resume() and
 * stop(boolean). start() checks the call state, silences the ringer and runs doStart(), then posts
 * periodic notification and disk checks on mServiceTimeHandler. stop(boolean) runs doStop(), which
 * saves the file into the media database through saveFile(). Receivers, a file observer, per-SIM
 * call listeners and an audio focus listener feed back into stop() or pause(); setAppendId() and
 * setMaxSizeLimit() only take effect if called before start(), and stop clears both.
 */
package oppo.multimedia.soundrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.ColorOSTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.oppo.media.OppoRecorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This service does the real real recording work, after started or bound, it
 * will start recording.
 */
public final class RecorderService extends Service {
    private static final String TAG = "RecorderService";
    public static final int BROWSEFILE_STATUS = 10;
    /**
     * Used only by the call listeners, through canBeAppend, to decide whether the file saved when
     * a call interrupted recording can be reopened for appending.
     */
    private BrowseFile browsefile = null;
    /**
     * Broadcast by doStart once the recorder runs; the two stop actions below are also received by
     * mEngineReceiver2, which stops recording on them.
     */
    public static final String START_RECORDER = "oppo.multimedia.soundrecorder.startRecroder";
    public static final String STOP_RECORDER_NORMAL = "oppo.multimedia.soundrecorder.stopRecroderNormal";
    public static final String STOP_RECORDER_ABNORMAL = "oppo.multimedia.soundrecorder.stopRecroderAbnormal";
    private static final int NUM_SOUND_EFFECTS = 2;
    /**
     * Keys into mSounds; playSoundEffect2 and playSoundEffect take one of these two values.
     */
    private static final int SOUND_EFFECTS_RECORDER_START = 0;
    private static final int SOUND_EFFECTS_RECORDER_END = 1;
    private static final int RECORDER_START = 0;
    private static final int RECORDER_END = 1;
    /**
     * Period at which updateNotificationRunnable reposts itself while recording, so the
     * notification clock refreshes about three times a second.
     */
    private static final long REC_PROCESS_UPDATE_DURATION = 300; // ms
    /**
     * Period of checkDiskRunnable; the remaining-space estimate is recomputed once a second while
     * recording.
     */
    private static final long REC_PROCESS_CHECKDISK_DURATION = 1000;// 1000 ms
    /**
     * Read by saveFile: when false, the finished file is not registered in the media database.
     * Being static, its value outlives a single service instance in the process; the receivers set
     * it back to true before each stop they trigger.
     */
    private static boolean NEED_TO_ADD_TO_DB = true;
    /**
     * Size cap passed to setMaxSizeLimit for timer recordings in onStartCommand; reaching it makes
     * the recorder report MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED to mRecordInfoListener.
     */
    private static final long mLimitBytes = 4089446400L;
    /**
     * State values kept in mState. HALT_ON means idle: no recorder is running, receivers ignore
     * most events, and stop(boolean) only returns the last saved Uri.
     */
    public static final int HALT_ON = 0;
    /**
     * Main-thread handler for one-shot work: the timer-recording end, toasts posted from callbacks
     * and the delayed stop cue. onDestroy sets it to null.
     */
    public Handler mServiceHandler = new Handler();
    /**
     * Handler for the repeating notification and disk-check runnables; pause, resume, start and
     * stop add and remove those callbacks here.
     */
    public Handler mServiceTimeHandler = new Handler();
    public static final int RECORDING = 1;

    private Context mContext;
    public static final int PAUSED = 2;
    /**
     * Held by stop(boolean) only while doStop() runs, then replaced by HALT_ON.
     */
    public static final int RECORDFILE_SAVING = 3;

    /**
     * Non-null only from doStart() creating it until doStop(), dealException(), a server-died
     * error or onDestroy releases it; getTime and getMaxAmplitude return 0 while it is null.
     */
    private RecorderExpanded mRecorder;
    /**
     * When false, setMute still takes and releases audio focus but leaves the ringer mode alone;
     * onCreate clears it when the device reports a particular system feature.
     */
    public boolean mMuteEnable = true;
    /**
     * True only while this service itself switched the ringer from normal to silent, so
     * setMute(false) restores normal mode only in that case.
     */
    private boolean mMuteSetted = false;

    private boolean mCMCCVersion = false;

    private NotificationManager mNotificationManager;

    private Notification mRecordingNotification;
    private PendingIntent mPendingIntent;

    /**
     * Free space kept untouched: setLastMaxTime, checkDiskWhenRunning and IsDiskFull treat storage
     * with 15 × 1024 × 1024 = 15,728,640 bytes or less available as full.
     */
    private static final long BYTES_RESERVED = 15L * 1024L * 1024L;// 15M reserved
    /**
     * Partial wake lock held from a successful doStart() until doStop(), dealException(), a
     * server-died error or onDestroy releases it, so recording continues with the screen off.
     */
    private PowerManager.WakeLock mWakelock;
    /**
     * Broadcast by onStartCommand when a timer recording cannot start.
     */
    public static final String PLAN_UNEXPECTED_FINISH = "oppo.multimedia.soundrecorder.planUnexpectedrFinish";
    private SettingsAdapter mSettingAdapter;

    /**
     * Media database _ID captured by doStop when a call interrupted recording; the SIM listeners
     * look it up on CALL_STATE_IDLE and pass it to setAppendId to continue that file.
     */
    private long stopRecordID = 0;
    /**
     * Set by a SIM listener when a ringing or off-hook call stops recording outside a GET_CONTENT
     * recording; it makes doStop remember stopRecordID, suppresses the save toast and triggers the
     * resume on idle.
     */
    private boolean stopRecordForCall = false;
    /**
     * Set only for ringing calls; together with stopRecordForCall it lets stop(boolean) restore
     * the ringer and audio focus so the incoming call can ring.
     */
    private boolean playRingtoneForCall = false;
    private boolean mbIsCallState = false;

    protected AudioManager mAudioManager;
    private MediaPlayer mPlayer; // for recorder start/stop voice prompt

    /**
     * Maps SOUND_EFFECTS_RECORDER_START and _END to the sample ids SoundPool.load returned; null
     * whenever mSoundPool is null.
     */
    private HashMap<Integer, Integer> mSounds = null;
    private SoundPool mSoundPool;

    // Watches the file being recorded
    private FileObserver mFileObserver;

    // one call state listener per SIM card
    private ColorOSTelephonyManager mOppoTelephonyManager;
    /**
     * Call-state listener for the first SIM slot, registered in start() and removed in onDestroy.
     * Ringing or off-hook during a recording stops it silently and broadcasts
     * STOP_RECORDER_NORMAL; a later CALL_STATE_IDLE after such a stop tries to continue the same
     * file by appending.
     */
    private PhoneStateListener mOppoPhoneSim1StateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            DebugUtil.Logv(TAG, "Sim1 onCallStateChanged\t state=" + state + " mState:" + mState + " stopRecordForCall:"
                    + stopRecordForCall);
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // A GET_CONTENT recording is still stopped, but the flags stay false so it is not
                // resumed afterwards.
                if (mState != HALT_ON) {
                    // stop record
                    if (!isDoingGET_CONTENT) {
                        stopRecordForCall = true;
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            playRingtoneForCall = true;
                        }
                    }

                    Log.d(TAG, "onReceive, CALL_STATE_RINGING");
                    stop(false);
                    mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Only a stop caused by a call is resumed; both flags are cleared first, so a
                // failed resume is not retried on the next idle.
                if (stopRecordForCall) {
                    // try to resume recording
                    stopRecordForCall = false;
                    playRingtoneForCall = false;
                    Cursor c = CursorHelper.queryAudioFiles(mContext);
                    String recordPath;
                    if (c != null && c.getCount() != 0) {
                        // Linear search for the row whose _ID equals stopRecordID, keeping
                        // recordPath in step. Example: rows with ids 42, 17, 9 and stopRecordID 17
                        // stop at i = 1 with row 1's path; with no match i ends at getCount(),
                        // bCan is false and the player_error toast shows.
                        int i = 0;
                        c.moveToPosition(i);
                        recordPath = c.getString(CursorHelper.DATA_INDEX);
                        while (stopRecordID != c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)) && ++i < c.getCount()) {
                            c.moveToPosition(i);
                            recordPath = c.getString(CursorHelper.DATA_INDEX);
                        }
                        boolean bCan = i < c.getCount() && browsefile.canBeAppend(recordPath);
                        if (bCan) {
                            try {
                                // Clears the size limit and GET_CONTENT flag, loads the file path
                                // and old duration for the saved id, and zeroes stopRecordID
                                // before start() reopens that file for appending in doStart().
                                setMaxSizeLimit(false, 0);
                                setAppendId(stopRecordID);
                                stopRecordID = 0;
                                start();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.player_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        c.close();
                    } else {
                        if (c != null) {
                            c.close();
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.record_file_not_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Same logic as the first-slot listener, registered for slot 1. Both share stopRecordForCall,
     * playRingtoneForCall and stopRecordID, so whichever slot reports idle first performs the
     * resume.
     */
    private PhoneStateListener mOppoPhoneSim2StateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            DebugUtil.Logv(TAG, "Sim2 onCallStateChanged\t state=" + state + " mState:" + mState + " stopRecordForCall:"
                    + stopRecordForCall);
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (mState != HALT_ON) {
                    // stop record
                    if (!isDoingGET_CONTENT) {
                        stopRecordForCall = true;
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            playRingtoneForCall = true;
                        }
                    }

                    Log.d(TAG, "onReceive, CALL_STATE_RINGING");
                    stop(false);
                    mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (stopRecordForCall) {
                    // try to resume recording
                    stopRecordForCall = false;
                    playRingtoneForCall = false;
                    Cursor c = CursorHelper.queryAudioFiles(mContext);
                    String recordPath;
                    if (c != null && c.getCount() != 0) {
                        int i = 0;
                        c.moveToPosition(i);
                        recordPath = c.getString(CursorHelper.DATA_INDEX);
                        while (stopRecordID != c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID)) && ++i < c.getCount()) {
                            c.moveToPosition(i);
                            recordPath = c.getString(CursorHelper.DATA_INDEX);
                        }
                        boolean bCan = i < c.getCount() && browsefile.canBeAppend(recordPath);
                        if (bCan) {
                            try {
                                setMaxSizeLimit(false, 0);
                                setAppendId(stopRecordID);
                                stopRecordID = 0;
                                start();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.player_error), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        c.close();
                    } else {
                        if (c != null) {
                            c.close();
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.record_file_not_exist),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * Handles the storage and notification broadcasts registered in registerStateReceiver. While
     * idle only ACTION_STOPFOREGROUND is honoured; otherwise storage events and low storage stop
     * the recording when they concern the file being written.
     */
    private BroadcastReceiver mEngineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugUtil.Logi(TAG, "receive broadcast message: " + intent);
            if (mState == HALT_ON) {
                if (action.equals(ServiceConst.ACTION_STOPFOREGROUND)) {
                    stopForeground(true);
                }
                return;
            } else {
                DebugUtil.Logi(TAG, "receive broadcast message: " + intent);
                if (action.equals(ServiceConst.ACTION_STOPFOREGROUND)) {
                    stopForeground(true);
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    stopForeground(true);
                    Uri data = intent.getData();
                    NEED_TO_ADD_TO_DB = false;
                    if (data == null) {
                        return;
                    }
                } else if (action.equals(Intent.ACTION_DEVICE_STORAGE_LOW)) {
                    // Low storage deletes the current file and its database row through
                    // onFatalError before the stop below.
                    DebugUtil.Logw(TAG, "low memery , force to quit");
                    onFatalError(R.string.error_low_storage);
                }
                // Stops only when the event has no data Uri or the current file path contains the
                // event's path, such as a file under the mount point the Uri names; events for
                // another volume leave recording running.
                String recordPath = RecorderService.this.getRecordFilePath();
                if (recordPath != null) {
                    if (intent.getData() == null || RecorderService.this.getRecordFilePath().contains(intent.getData().getPath())) {
                        NEED_TO_ADD_TO_DB = true;
                        stop(false);
                        sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                    } else {
                        NEED_TO_ADD_TO_DB = true;
                    }
                }
            }
        }

    };

    /**
     * Handles shutdown and the service's own stop broadcasts. A shutdown, or any intent with the
     * isShutDown extra set, stops the service, stops recording silently and drops the foreground
     * notification; the two stop actions only stop recording. Since many stop paths broadcast
     * STOP_RECORDER_NORMAL after stopping, the stop(false) here then finds mState already HALT_ON
     * and skips doStop.
     */
    @SuppressWarnings("deprecation")
    private BroadcastReceiver mEngineReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugUtil.Logi(TAG, "mEngineReceiver2 broadcast message: " + intent);
            String action = intent.getAction();
            boolean bIsShutDown = intent.getBooleanExtra("isShutDown", false);

            if (bIsShutDown || action.equals(Intent.ACTION_SHUTDOWN)) {
                NEED_TO_ADD_TO_DB = true;
                RecorderService.this.stopSelf();
                stop(false);
                stopForeground(true);
            } else if (action.equals(STOP_RECORDER_NORMAL) || action.equals(STOP_RECORDER_ABNORMAL)) {
                Log.d(TAG, "onReceive, stopnormal");
                NEED_TO_ADD_TO_DB = true;
                stop(false);

            }
        }

    };

    // ends a timer recording
    private Runnable mPlanRecorderRunnable = new Runnable() {
        // Posted by onStartCommand for timer recordings at duration + 500 ms; it ends the
        // recording, announces it and stops the service. start() removes any pending copy before
        // recording.
        public void run() {
            stop(false);
            mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
            stopSelf();
        }
    };
    /**
     * Stops recording with the disk-full toast, broadcasts STOP_RECORDER_NORMAL and ends the
     * service.
     */
    public Runnable mMaxTimeRunnable = new Runnable() {
        public void run() {
            stop(false);
            Toast.makeText(getApplicationContext(), getString(R.string.disk_full), Toast.LENGTH_SHORT).show();
            mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
            stopSelf();
        }
    };

    /**
     * Reposts itself every 300 ms while mState is RECORDING and refreshes the notification on each
     * run; once the state changes it stops repeating but still draws one final update.
     */
    private Runnable updateNotificationRunnable = new Runnable() {
        public void run() {
            if (mState == RECORDING) {
                mServiceTimeHandler.postDelayed(updateNotificationRunnable, REC_PROCESS_UPDATE_DURATION);
            } else {
                mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
            }
            updateNotification();
        }
    };
    private boolean isDoingGET_CONTENT = false;
    /**
     * Reposts itself every second while recording and runs checkDiskWhenRunning, which may stop
     * the recording when free space reaches the reserve; in any other state it stops repeating.
     */
    private Runnable checkDiskRunnable = new Runnable() {
        public void run() {
            if (mState == RECORDING) {
                mServiceTimeHandler.postDelayed(checkDiskRunnable, REC_PROCESS_CHECKDISK_DURATION);
                checkDiskWhenRunning();
            } else {
                mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
            }
        }
    };
    /**
     * Only the server-died error is acted on: the recorder is stopped and dropped, the state goes
     * idle, the partial file is saved, and STOP_RECORDER_ABNORMAL tells listeners recording ended
     * unexpectedly before the service stops itself. Unknown and other codes are only logged.
     */
    private OppoRecorder.OnErrorListener mRecordErrorListener = new OppoRecorder.OnErrorListener() {
        public void onError(OppoRecorder recorder, int code, int extra) {
            switch (code) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                Log.e(TAG, "onError\t MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:");
                break;
            case MediaRecorder.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "onError\t MediaRecorder.MEDIA_ERROR_SERVER_DIED:");

                if (mRecorder != null) {
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder = null;
                }
                // Set before saveFile so later stop calls skip doStop for the recorder released
                // above.
                mState = HALT_ON;
                // unexpected exit procedure
                saveFile();
                if (mWakelock != null) {
                    mWakelock.release();
                    mWakelock = null;
                }
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(R.id.msg_restart_rec);
                }
                mContext.sendBroadcast(new Intent(STOP_RECORDER_ABNORMAL));
                stopSelf();
                break;
            default:
                Log.e(TAG, "mRecordErrorListener error = " + code);
                break;
            }
        }
    };
    /**
     * Output file, set by set() for new recordings or by doStart() for appends and cleared by
     * stop(boolean); getRecordFilePath, getRecordName, saveFile and onFatalError read it.
     */
    private File mSampleFile = null;
    /**
     * Byte cap for the next recording, 0 meaning none. set() applies it only when non-zero,
     * doStart() always applies it for appends, and stop(boolean) and dealException() reset it.
     */
    private long mMaxSizeLimit = 0;
    /**
     * On the max-file-size info it posts a toast, a silent stop and STOP_RECORDER_NORMAL to the
     * main handler, so the stop runs after the recorder's callback returns.
     */
    private OppoRecorder.OnInfoListener mRecordInfoListener = new OppoRecorder.OnInfoListener() {
        public void onInfo(OppoRecorder recorder, int what, int extra) {
            DebugUtil.Logv(TAG, "**onInfo\t what=" + what);
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                DebugUtil.Logw(TAG, "onInfo\t sendBroadcast( STOP_NORMAL )");
                mServiceHandler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(mContext, getString(R.string.error_max_mms), Toast.LENGTH_SHORT).show();
                        stop(false);
                        mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                    }
                });
            }
        }
    };
    // Recorder Status.
    private int mState = HALT_ON;
    /**
     * Returned by onBind; each method forwards to the same-named service method, so bound clients
     * share the state that intents and receivers change.
     */
    private final IRecorderService.Stub mBinder = new IRecorderService.Stub() {

        public int getMaxAmplitude() throws RemoteException {
            return RecorderService.this.getMaxAmplitude();
        }

        public int getState() throws RemoteException {
            return RecorderService.this.getState();
        }

        public void setState(int state) throws RemoteException {
            RecorderService.this.setState(state);

        }

        public long getTime() throws RemoteException {
            return RecorderService.this.getTime();
        }

        public void pause() throws RemoteException {
            RecorderService.this.pause();

        }

        public void resume() throws RemoteException {
            RecorderService.this.resume();

        }

        public boolean start() throws RemoteException {
            return RecorderService.this.start();
        }

        public String stop() throws RemoteException {
            return RecorderService.this.stop();
        }

        public String stopNoSound() throws RemoteException {
            return RecorderService.this.stopNoSound();
        }

        public void setAppendId(long id) throws RemoteException {
            RecorderService.this.setAppendId(id);
        }

        public void setMaxSizeLimit(boolean isNeedResult, long size) throws RemoteException {
            RecorderService.this.setMaxSizeLimit(isNeedResult, size);

        }

        public boolean IsDiskFull() throws RemoteException {
            return RecorderService.this.IsDiskFull();
        }

        public String getRecordName() throws RemoteException {
            return RecorderService.this.getRecordName();
        }

    };

    // append support
    private long mAppendId = -1;
    /**
     * Path and previous duration of the file to append to, loaded by setAppendId from the media
     * database; doStart consumes and resets them, as do stop(boolean) and dealException().
     */
    private String mAppendFilePath = null;
    private long mAppendOldTime = 0;
    /**
     * Estimated seconds of recording left, from setLastMaxTime or checkDiskWhenRunning; start()
     * and resume() start disk checking only when it is positive.
     */
    private long mLastMaxTime;
    /**
     * Uri string of the last file inserted by saveFile; stop() and stopNoSound() return it, and it
     * keeps an earlier recording's value when an insert is skipped or fails.
     */
    private String mUriString;

    /**
     * Any loss of audio focus, transient and duckable ones included, pauses the recording and
     * releases focus and ringer through setMute(false); regaining focus does not resume.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DebugUtil.Logd(TAG, "AudioFocus: received AUDIOFOCUS_GAIN ");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                DebugUtil.Logd(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
                pause();
                setMute(false);
                break;
            default:
                DebugUtil.Logd(TAG, "Unknown audio focus change code");
            }
        }
    };

    /**
     * Creates what the rest of the service reaches through fields: notification and audio
     * managers, the settings adapter, the dual-SIM telephony manager, the receivers and the sound
     * pool. It also clears any leftover recording notification and foreground state.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugUtil.Logi(TAG, "created");
        browsefile = new BrowseFile();
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(R.id.msg_restart_rec);
        stopForeground(true);
        mContext = getApplicationContext();
        mSettingAdapter = RecorderUtil.getSettingsAdapter(mContext);
        mOppoTelephonyManager = ColorOSTelephonyManager.getDefault(mContext);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        registerStateReceiver();
        loadSoundEffects();
        // On devices reporting this system feature, setMute never changes the ringer mode.
        mCMCCVersion = mContext.getPackageManager()
                .hasSystemFeature("oppo.cmcc.optr");
        if (mCMCCVersion) {
            mMuteEnable = false;
        }
    }

    /**
     * Registers mEngineReceiver twice, once with the file-scheme filter and once for low storage,
     * and mEngineReceiver2 for the stop and shutdown broadcasts; onDestroy unregisters both.
     */
    private void registerStateReceiver() {
        IntentFilter aIntentFilter = new IntentFilter();
        aIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        aIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        aIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        aIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        aIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        aIntentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Adding a data scheme makes every action in this filter require a file: data Uri to
        // match.
        aIntentFilter.addDataScheme("file");
        aIntentFilter.addAction(ServiceConst.ACTION_SERVICE_PAUSE);
        aIntentFilter.addAction(ServiceConst.ACTION_SERVICE_TOGGLE_PAUSE);
        aIntentFilter.addAction(ServiceConst.ACTION_SERVICE_STOP);
        aIntentFilter.addAction(ServiceConst.ACTION_STOPFOREGROUND);
        registerReceiver(mEngineReceiver, aIntentFilter);
        registerReceiver(mEngineReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)); // no data: not a file intent
        IntentFilter aIntentFilter2 = new IntentFilter();
        aIntentFilter2.addAction(STOP_RECORDER_NORMAL);
        aIntentFilter2.addAction(STOP_RECORDER_ABNORMAL);
        aIntentFilter2.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mEngineReceiver2, aIntentFilter2);

    }

    /**
     * Handles notification button intents and timer-recording starts. A toggle intent pauses or
     * resumes; a stop intent stops with the end cue. An intent with a positive duration starts a
     * timer recording only when no GET_CONTENT recording runs and the trigger time is within 5 s
     * of now; otherwise the plan is cancelled and PLAN_UNEXPECTED_FINISH is broadcast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        DebugUtil.Logi(TAG, "onStartCommand flags=" + flags + " startId=" + startId);

        long duration = 0;
        long triggerTime = 0;
        if (intent != null) {
            // for timer recording
            duration = intent.getLongExtra(PlanIO.KEY_DURATION, 0);
            triggerTime = intent.getLongExtra(PlanIO.KEY_TRIGGER_TIME, 0);
            DebugUtil.Logv(TAG, "onStartCommand\t duration=" + duration + " triggerTime=" + triggerTime);

            String action = intent.getAction();

            if (ServiceConst.ACTION_SERVICE_TOGGLE_PAUSE.equals(action)) {
                if (mState == PAUSED) {
                    resume();
                } else if (mState == RECORDING) {
                    pause();
                }
            } else if (ServiceConst.ACTION_SERVICE_STOP.equals(action)) {
                stop();
                stopForeground(true);
            }
        }

        long now = Calendar.getInstance().getTimeInMillis();
        DebugUtil.Logv(TAG, "onStartCommand\t now=" + now);
        if (duration > 0) {

            if (isDoingGET_CONTENT) {
                PlanIO.cancelPlan(this);
                DebugUtil.Logw(TAG, "onStartCommand\t cannot do timer recording, because doing action.GET_CONTENT");
                mContext.sendBroadcast(new Intent(PLAN_UNEXPECTED_FINISH));
                return super.onStartCommand(intent, flags, startId);
            }
            // Example: with now = 100,000 ms a trigger of 104,000 passes, while 106,000 or 94,000
            // fall outside the ±5,000 ms window and raise the out-of-date notification.
            if (triggerTime > (5000 + now) || triggerTime < (now - 5000)) {

                PlanIO.cancelPlan(this);
                DebugUtil.Logw(TAG, "onStartCommand\t out of date");
                DebugUtil.Logw(TAG, "triggerTime:" + triggerTime + " now:" + now);

                sendNotification(R.string.error_title_timer_recording, R.string.error_title_timer_recording,
                        R.string.error_out_of_date);
                mContext.sendBroadcast(new Intent(PLAN_UNEXPECTED_FINISH));
                return super.onStartCommand(intent, flags, startId);
            }

            DebugUtil.Logi(TAG, "plan started duration is " + duration / 1000 + "s");

            // A running recording is stopped silently so the timer recording starts in a fresh
            // file.
            if (mState != HALT_ON) {
                DebugUtil.Logd(TAG, "stop record before start plan");
                stop(false);
            }
            PlanIO.cancelPlan(this);

            DebugUtil.Logv(TAG, "onStartCommand\t start new Recorder");
            // Clears the GET_CONTENT flag and applies the size cap before the disk check and
            // start().
            setMaxSizeLimit(false, mLimitBytes);
            if (IsDiskFull()) {
                Toast.makeText(this, R.string.disk_full, Toast.LENGTH_SHORT).show();
            } else {
                start();

                if (TimingSetting.instance != null)
                    TimingSetting.instance.finish();

                // Ends the recording after duration plus 500 ms; a 60,000 ms plan stops at 60,500
                // ms.
                mServiceHandler.postDelayed(mPlanRecorderRunnable, duration + 500);

            }
        } else {
            DebugUtil.Logi(TAG, "normal started");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rebuilds the whole foreground notification on each call, with a state title, the elapsed
     * time and pause/play and stop buttons whose intents come back to onStartCommand. Nothing is
     * shown while idle.
     */
    private void updateNotification() {
        if (mState != HALT_ON) {
            long time = getTime();
            // Elapsed ms split into hours, minutes and seconds; 3,725,000 ms gives 1, 62 % 60 = 2
            // and 3,725 % 60 = 5, shown as 01:02:05.
            String durationStr = String.format("%02d:%02d:%02d", time / (60 * 60 * 1000), (time / (60 * 1000)) % 60,
                    (time / 1000) % 60);
            String title = null;
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.service_status_bar);

            if (mState == RECORDING) {

                title = getString(R.string.recording);
                // The button image shows the available action: pause while recording, record while
                // paused.
                views.setImageViewResource(R.id.statusbar_btn_play_pause, R.drawable.status_bar_pause_big_normal);

            } else {
                title = getString(R.string.record_pause);
                views.setImageViewResource(R.id.statusbar_btn_play_pause, R.drawable.status_bar_record_big_normal);
            }
            views.setTextViewText(R.id.line_1, title);
            views.setTextViewText(R.id.line_2, durationStr);
            views.setViewVisibility(R.id.status_bar_layout, View.GONE);

            // commom settings for notification
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            it.setClass(mContext, RecorderActivity.class);
            it.putExtra("status_bar", true);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Tapping the notification opens RecorderActivity with the status_bar extra; CLEAR_TOP
            // removes activities above an existing instance instead of stacking another.
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, it, 0);
            views.setOnClickPendingIntent(R.id.status_bar_layout, intent);

            Intent itPauseOrPlay = new Intent(ServiceConst.ACTION_SERVICE_TOGGLE_PAUSE);
            itPauseOrPlay.setClass(mContext, RecorderService.class);
            intent = PendingIntent.getService(mContext, 0, itPauseOrPlay, 0);
            views.setOnClickPendingIntent(R.id.statusbar_btn_play_pause, intent);

            Intent itStop = new Intent(ServiceConst.ACTION_SERVICE_STOP);
            itStop.setClass(mContext, RecorderService.class);
            intent = PendingIntent.getService(mContext, 0, itStop, 0);
            views.setOnClickPendingIntent(R.id.statusbar_btn_stop, intent);
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setContent(views);
            builder.setSmallIcon(R.drawable.notification);

            Notification notification = builder.build();

            notification.priority = Notification.PRIORITY_MAX;
            // Id 1 is the one stop(boolean) cancels; startForeground keeps the process at
            // foreground priority while recording.
            startForeground(1, notification);
        }
    }

    /**
     * Posts a plain notification under notificationId. A non-zero subStringId gives an
     * auto-cancelling error with that text; zero gives an ongoing one showing the current hour and
     * minute, kept in mRecordingNotification. onStartCommand uses the error form for an
     * out-of-date timer.
     */
    private void sendNotification(int notificationId, int tickerTextStringId, int subStringId) {

        mRecordingNotification = null;

        Notification.Builder builder = new Notification.Builder(mContext);
        if (subStringId != 0) {// error
            builder.setAutoCancel(true);

            builder.setContentText(getString(subStringId));
        } else {// lasting
            builder.setOngoing(true);

            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            String text = String.format("%02d:%02d", hour, minute);
            builder.setContentText(text);
        }
        builder.setContentTitle(getString(tickerTextStringId));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.notification);
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, RecorderActivity.class), 0);
        builder.setContentIntent(mPendingIntent);

        if (subStringId != 0) {
            mNotificationManager.notify(notificationId, builder.getNotification());
        } else {
            mRecordingNotification = builder.getNotification();
            mNotificationManager.notify(notificationId, mRecordingNotification);
        }
    }

    /**
     * Creates the pool once, one stream on the system stream, and loads both cues; later calls do
     * nothing while the pool exists.
     */
    private void loadSoundEffects() {
        if (null == mSoundPool) {
            mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);

            mSounds = new HashMap<Integer, Integer>();
            mSounds.put(SOUND_EFFECTS_RECORDER_START, mSoundPool.load(this, R.raw.record_start, 0));
            mSounds.put(SOUND_EFFECTS_RECORDER_END, mSoundPool.load(this, R.raw.record_stop, 0));
        }
    }

    /**
     * Frees both samples and the pool and nulls the fields, so the next playSoundEffect2 reloads
     * them.
     */
    private void unloadSoundEffects() {

        if (null != mSoundPool) {
            mSoundPool.unload(mSounds.get(SOUND_EFFECTS_RECORDER_START));
            mSoundPool.unload(mSounds.get(SOUND_EFFECTS_RECORDER_END));
            mSoundPool.release();
            mSounds.clear();
            mSounds = null;
            mSoundPool = null;
        }
    }

    /**
     * Reloads the pool if it was unloaded, then plays the cue once at full volume on both channels
     * and normal rate.
     */
    private void playSoundEffect2(int type) {
        DebugUtil.Logi(TAG, "playSoundEffect2 type=" + type);
        loadSoundEffects();
        mSoundPool.play(mSounds.get(type), 1, 1, 0, 0, 1);

    }

    /**
     * Stops recording silently first so the microphone and file are released, then clears the call
     * flags so no ringer restore or call resume follows, releases remaining resources, and
     * unregisters every receiver and call listener.
     */
    @Override
    public void onDestroy() {
        DebugUtil.Logi(TAG, "onDestroy Service");

        stop(false); // release mic
        playRingtoneForCall = false; // not play ringtong
        stopRecordForCall = false; // not resume recording

        unloadSoundEffects(); // release sound effect resource

        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.id.msg_restart_rec);
            mNotificationManager = null;
        }

        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mWakelock != null) {
            mWakelock.release(); // release cpu lock when destroy
            mWakelock = null;
        }

        mSettingAdapter = null;

        // remove handler's runnable when destroy service
        if (mServiceHandler != null) {
            mServiceHandler.removeCallbacks(mPlanRecorderRunnable);
            mServiceHandler = null;
        }
        if (mServiceTimeHandler != null) {
            mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
            mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
            mServiceTimeHandler = null;
        }

        unregisterReceiver(mEngineReceiver);
        unregisterReceiver(mEngineReceiver2);

        if (mOppoTelephonyManager != null) {
            mOppoTelephonyManager.listenGemini(mOppoPhoneSim1StateListener, PhoneStateListener.LISTEN_NONE, 0);
            mOppoTelephonyManager.listenGemini(mOppoPhoneSim2StateListener, PhoneStateListener.LISTEN_NONE, 1);
            mOppoPhoneSim1StateListener = null;
            mOppoPhoneSim2StateListener = null;
            mOppoTelephonyManager = null;
        }

        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Peak amplitude from the recorder, or 0 when none exists.
     */
    public int getMaxAmplitude() {
        if (mRecorder != null) {
            return mRecorder.getMaxAmplitude();
        } else {
            return 0;
        }
    }

    /**
     * Recording length in ms from the recorder, 0 when none; updateNotification formats it.
     */
    public long getTime() {
        return mRecorder != null ? mRecorder.getTime() : 0;
    }

    /**
     * Sets PAUSED before pausing the recorder, notifies widgets, stops disk checks, draws the
     * paused notification once and then stops the repeating update. If the recorder pause throws,
     * dealException sets HALT_ON and the notification is skipped.
     */
    public void pause() {
        DebugUtil.Logv(TAG, "pause\t ");
        mState = PAUSED;
        doPause();
        sendBroadcast(new Intent("oppo.multimedia.soundrecorder.forwidget.pause"));
        mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
        updateNotification();
        mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
    }

    /**
     * Mirror of pause: state first, then the recorder, then disk checking (only with a positive
     * estimate) and the notification refresh, each removed before posting so only one copy
     * repeats.
     */
    public void resume() {
        DebugUtil.Logv(TAG, "resume\t ");
        mState = RECORDING;
        doResume();
        // start checking the disk for low space again
        if (mLastMaxTime > 0) {
            mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
            mServiceTimeHandler.post(checkDiskRunnable);
        }
        sendBroadcast(new Intent("oppo.multimedia.soundrecorder.forwidget.resume"));
        mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
        mServiceTimeHandler.post(updateNotificationRunnable);
    }

    public void setAppendTime(long timeMs) {
        if (mRecorder != null) {
            mRecorder.setAppendTime(timeMs);
        }
    }

    /**
     * Stores the request for the next start(): isNeedResult marks a size-limited GET_CONTENT
     * recording, which is not resumed after calls and blocks timer plans; bytes of 0 means no
     * limit.
     */
    public void setMaxSizeLimit(boolean isNeedResult, long bytes) {
        DebugUtil.Logv(TAG, "setMaxSizeLimit\t " + "isNeedResult=" + isNeedResult + " size=" + bytes);
        isDoingGET_CONTENT = isNeedResult;
        mMaxSizeLimit = bytes;
    }

    /**
     * Plays the start cue, then refuses to record unless the telephony service reports
     * CALL_STATE_IDLE. It takes audio focus, silences the ringer, sets RECORDING and runs
     * doStart(); on failure it restores the ringer and returns false. On success it starts the
     * periodic tasks, the call listeners and a file observer. The two sleeps block the calling
     * thread for about 350 ms.
     */
    public boolean start() {
        boolean bSuc = false;
        DebugUtil.Logv(TAG, "start\t mState:" + mState);
        playSoundEffect2(SOUND_EFFECTS_RECORDER_START);
        ITelephony telephony = ITelephony.Stub.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
        boolean bIsIdle = false;
        try {
            // If the telephony query throws, bIsIdle stays false and recording is refused with the
            // call toast.
            bIsIdle = telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bIsIdle) {
            Toast.makeText(mContext, mContext.getString(R.string.error_start_call), Toast.LENGTH_SHORT).show();
        } else {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setMute(true);
            // Set before doStart so receivers and listeners see an active recording; doStart may
            // reset it to HALT_ON through dealException.
            mState = RECORDING;

            mServiceHandler.removeCallbacks(mPlanRecorderRunnable);
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!doStart()) {
                mState = HALT_ON;
                setMute(false);
            } else {
                // check the disk for low space while recording
                if (mLastMaxTime > 0) {
                    mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
                    mServiceTimeHandler.postDelayed(checkDiskRunnable, REC_PROCESS_CHECKDISK_DURATION);
                }
                // remove callback of last progress && update progress at first
                mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
                mServiceTimeHandler.post(updateNotificationRunnable);

                // Call listeners are registered only after recording has started successfully.
                mOppoTelephonyManager.listenGemini(mOppoPhoneSim1StateListener, PhoneStateListener.LISTEN_CALL_STATE, 0);
                mOppoTelephonyManager.listenGemini(mOppoPhoneSim2StateListener, PhoneStateListener.LISTEN_CALL_STATE, 1);

                DebugUtil.Logv(TAG, "start\t do FileObserver startWatching");
                // Any attribute change, deletion or move of the recording file ends recording from
                // the main handler with STOP_RECORDER_ABNORMAL; other events, writes included, are
                // ignored.
                mFileObserver = new FileObserver(getRecordFilePath()) { // Set up file observer to watch our recording file.
                    public void onEvent(int event, String path) {
                        if (event == ATTRIB || event == DELETE || event == MOVED_FROM || event == MOVE_SELF) {
                            DebugUtil.Logv(TAG, "onEvent\t event=" + event);
                            mServiceHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(
                                            mContext,
                                            mContext.getResources().getString(R.string.file_change_or_del),
                                            Toast.LENGTH_SHORT).show();
                                    stop(false); // there is no sound, this is similar to a force stop
                                    mContext.sendBroadcast(new Intent(STOP_RECORDER_ABNORMAL));
                                }
                            });
                        }
                    }
                };

                mFileObserver.startWatching();
                bSuc = true;

            }
        }

        return bSuc;
    }

    /**
     * Estimates seconds of recording the target storage can take, in mLastMaxTime. Storage is the
     * settings directory, or the append file's path when appending, when the format comes from the
     * file's extension. If neither card is mounted, or free space is at or below the reserve, it
     * stops recording, toasts, broadcasts STOP_RECORDER_NORMAL and leaves mLastMaxTime at 0, which
     * makes doStart fail.
     */
    public void setLastMaxTime() {
        Log.d(TAG, "setLastMaxTime START~");
        StatFs st = null;
        Integer quality = (Integer) mSettingAdapter.get(R.string.key_quality);
        Integer format = (Integer) mSettingAdapter.get(R.string.key_format);
        String storageDir = (String) mSettingAdapter.get(R.string.key_storage);

        if (mAppendId != -1) {
            storageDir = mAppendFilePath;
            String recordPath = mAppendFilePath;
            // Last three characters, lower-cased, used as a settings key for the format:
            // "/x/Rec001.AMR" gives "amr".
            String strExt = recordPath.substring(recordPath.length() - 3);
            strExt = strExt.trim().toLowerCase();
            format = (Integer) mSettingAdapter.get(strExt);
        }

        mLastMaxTime = 0;
        boolean bExternalSdCard = OppoEnvironment.isExternalSdMounted(mContext);
        boolean bInternalSdCard = OppoEnvironment.isInternalSdMounted(mContext);
        if (!bExternalSdCard && !bInternalSdCard) {
            mLastMaxTime = 0;
            stop(false);
            Toast.makeText(mContext, mContext.getString(R.string.disk_unmount), Toast.LENGTH_SHORT).show();
            mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
        } else {
            if (storageDir != null) {
                // Paths under phone storage measure it when the internal card is mounted;
                // otherwise the SD card is measured and the storage setting switches to "sdcard"
                // for later recordings. The else branch does the reverse for SD paths.
                if (storageDir.contains(SettingsAdapter.STORAGE_PHONE)) {
                    if (bInternalSdCard || (!bExternalSdCard && !bInternalSdCard)) {
                        st = new StatFs(SettingsAdapter.STORAGE_PHONE);
                    } else if (!bInternalSdCard && bExternalSdCard) {
                        st = new StatFs(SettingsAdapter.STORAGE_SDCARD);
                        SharedPreferences share = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                        share.edit().putString(mContext.getString(R.string.key_storage), "sdcard")
                                .commit();
                    }
                } else {
                    if (bExternalSdCard || (!bExternalSdCard && !bInternalSdCard)) {
                        st = new StatFs(SettingsAdapter.STORAGE_SDCARD);
                    } else if (bInternalSdCard && !bExternalSdCard) {
                        st = new StatFs(SettingsAdapter.STORAGE_PHONE);
                        SharedPreferences share = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                        share.edit().putString(mContext.getString(R.string.key_storage), "phone")
                                .commit();
                    }
                }
                int BytesPerSecond;
                DebugUtil.Logd(TAG, "format.intValue = " + format.intValue());
                // AMR-NB is budgeted at 1,600 bytes per second, every other format at 32,000.
                if (MediaRecorder.OutputFormat.AMR_NB == format.intValue()) {
                    BytesPerSecond = 1600;
                } else {
                    BytesPerSecond = 32000;
                }

                // Example: 120,586,240 bytes free minus the 15,728,640 reserve leaves 104,857,600,
                // which is 65,536 s of AMR-NB or 3,276 s of other formats after integer division.
                long availBlocks = st.getAvailableBlocks();
                long blocksize = st.getBlockSize();
                if (availBlocks * blocksize > BYTES_RESERVED) {
                    mLastMaxTime = (availBlocks * blocksize - BYTES_RESERVED) / BytesPerSecond;
                } else {
                    mLastMaxTime = 0;
                    stop(false);
                    Toast.makeText(mContext, mContext.getString(R.string.disk_full), Toast.LENGTH_SHORT).show();
                    mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                }
                DebugUtil.Logi(TAG, "mLastMaxTime = " + mLastMaxTime);
            }
        }
    }

    // check the disk for low space while recording
    public void checkDiskWhenRunning() {
        // Repeats the space estimate for the file being written, once a second from
        // checkDiskRunnable. Storage is chosen from the file path alone, without checking mounts
        // or rewriting settings, and the format from the extension. Reaching the reserve stops
        // recording with the disk-full toast.
        if (mState == RECORDING) {
            StatFs st = null;
            String recordPath = getRecordFilePath();
            if (recordPath != null) {
                String strExt = recordPath.substring(recordPath.length() - 3);
                strExt = strExt.trim().toLowerCase();
                Integer format = (Integer) mSettingAdapter.get(strExt);

                mLastMaxTime = 0;
                if (recordPath.contains(SettingsAdapter.STORAGE_PHONE)) {
                    st = new StatFs(SettingsAdapter.STORAGE_PHONE);
                } else {
                    st = new StatFs(SettingsAdapter.STORAGE_SDCARD);
                }
                int BytesPerSecond;
                if (MediaRecorder.OutputFormat.AMR_NB == format.intValue()) {
                    BytesPerSecond = 1600;
                } else {
                    BytesPerSecond = 32000;
                }

                long availBlocks = st.getAvailableBlocks();
                long blocksize = st.getBlockSize();
                if (availBlocks * blocksize > BYTES_RESERVED) {
                    mLastMaxTime = (availBlocks * blocksize - BYTES_RESERVED) / BytesPerSecond;
                } else {
                    mLastMaxTime = 0;
                    stop(false);
                    Toast.makeText(mContext, mContext.getString(R.string.disk_full), Toast.LENGTH_SHORT).show();
                    mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
                }
            }
        }
    }

    /**
     * Registers or refreshes the file's row in the media database. An existing row with the same
     * data path gets its modified date, duration and size updated and null is returned; a new file
     * gets a full row with title, MIME type, artist, album and duration, is inserted, and its Uri
     * is returned and scanned. If the duration cannot be read, null is returned.
     */
    private Uri addToMediaDB(File file) {
        DebugUtil.Logv(TAG, "File Name: " + file.getAbsolutePath());
        Log.d(TAG, "add to media DB start !");
        Log.d(TAG, "file Name = " + file.getName());
        Log.d(TAG, "file Path = " + file.getAbsolutePath());
        Resources res = mContext.getResources();
        Uri newUri = null;
        String filePath = null;
        ContentResolver resolver = mContext.getContentResolver();

        Uri base = BrowseFile.AUDIO_BASE_URI;
        ContentValues cv = new ContentValues();
        long current = System.currentTimeMillis();
        long modDate = file.lastModified();
        long length = file.length();
        Date date = new Date(current);
        SimpleDateFormat formatter = new SimpleDateFormat(res.getString(R.string.audio_db_title_format));

        String fileName = file.getName();
        // Title is the name without extension, "Rec004.amr" becoming "Rec004"; a name with no dot
        // makes substring throw here.
        String title = fileName.substring(0, fileName.lastIndexOf('.'));
        filePath = file.getAbsolutePath();
        String where = null;
        // Single quotes are doubled so the path fits inside the quoted SQL literal of the where
        // clause: /a/it's.amr becomes /a/it''s.amr.
        if (filePath.contains("'")) {
            filePath = filePath.replace("'", "''");
        }
        where = filePath != null ? MediaStore.Audio.Media.DATA + "='" + filePath + "'" : null;
        Cursor cr = null;
        try {
            cr = resolver.query(base, CursorHelper.PROJECTION, where, null, null);
        } catch (Exception E) {
            Log.d(TAG, "get Exception " + E);
            return null;
        }
        if (cr == null) {
            Log.d(TAG, "cr is null");
        }

        if (cr != null && cr.moveToFirst()) {
            // File exist has record in media db
            cv.put(MediaStore.Audio.Media.DATE_MODIFIED, modDate / 1000);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            long songtime = 0;

            try {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                songtime = Long.parseLong(duration);
            } catch (Exception E) {
                Log.e(TAG, "get Exception " + E);
                cr.close();
                return null;
            }
            Log.d(TAG, "long file time = " + songtime);
            cv.put(MediaStore.Audio.Media.DURATION, songtime);
            cv.put(MediaStore.Audio.Media.SIZE, length);

            String idWhere = MediaStore.Audio.Media._ID + "='"
                    + cr.getInt(cr.getColumnIndex(MediaStore.Audio.Media._ID)) + "'";
            cr.close();
            try {
                resolver.update(base, cv, where, null);
            } catch (Exception e) {
                Log.d(TAG, "get Exception" + e);
            }
        } else {
            if (cr != null) {
                cr.close();
            }
            cv.put(MediaStore.Audio.Media.IS_MUSIC, "0");
            cv.put(MediaStore.Audio.Media.TITLE, title);
            cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            cv.put(MediaStore.Audio.Media.DATE_ADDED, current / 1000);
            cv.put(MediaStore.Audio.Media.DATE_MODIFIED, modDate / 1000);
            cv.put(MediaStore.Audio.Media.SIZE, length);
            String mimeType = "";
            // MIME type from the lower-cased extension; any other extension stores an empty
            // string.
            String strExt = fileName.substring(fileName.length() - 3);
            strExt = strExt.trim().toLowerCase();
            if ("amr".equals(strExt)) {
                mimeType = "audio/amr";
            } else if ("wav".equals(strExt)) {
                mimeType = "audio/x-wav";
            } else if ("mp3".equals(strExt)) {
                mimeType = "audio/mpeg";
            }
            cv.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
            Log.v(TAG, "File mimeType: " + mimeType);
            cv.put(MediaStore.Audio.Media.ARTIST, res.getString(R.string.audio_db_artist_name));
            cv.put(MediaStore.Audio.Media.ALBUM, res.getString(R.string.audio_db_album_name));
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            long songtime = 0;

            try {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                songtime = Long.parseLong(duration);
            } catch (Exception E) {
                Log.e(TAG, "get Exception " + E);
                return null;
            }
            cv.put(MediaStore.Audio.Media.DURATION, songtime);
            Log.v(TAG, "File time: " + cv.get(MediaStore.Audio.Media.DURATION));
            Log.d(TAG, "Inserting audio record: " + cv.toString());
            Log.d(TAG, "ContentURI: " + base);
            try {
                resolver.update(base, cv, where, null);
            } catch (Exception E) {
                Log.d(TAG, "get Exception" + E);
                return null;
            }
            try {
                newUri = resolver.insert(base, cv);
            } catch (Exception e) {
                Log.d(TAG, "get Exception" + e);
                return null;
            }

            if (newUri == null) {
                // Failed to insert into the media database. Be nice and
                // tell the user: a service has no window for a dialog.
                Toast.makeText(mContext, R.string.error_mediadb_new_record, Toast.LENGTH_SHORT).show();
            } else {
                // Asks the media scanner to process the new entry.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
            }
        }
        return newUri;
    }

    /**
     * Called when deleted this file.
     * 
     * @param file
     *            the file to be deleted.
     */
    private void deleteFromDB(File file) {

        // Removes rows whose _data equals the absolute path, passed as a bound argument instead of
        // quoted text.
        if ((file != null) && (file.getAbsolutePath() != null)) {
            String fPath = file.getAbsolutePath();
            ContentResolver resolver = this.getContentResolver();
            String where = "_data=?";
            resolver.delete(BrowseFile.AUDIO_BASE_URI, where, new String[] { fPath });
        } else {
            DebugUtil.Loge(TAG, "deleteFromDB, path is null!");
        }
    }

    /**
     * Runs after the recorder stops. Adds the file to the media database unless NEED_TO_ADD_TO_DB
     * is false, keeps a returned Uri in mUriString, and toasts where the file was saved unless the
     * stop came from a call.
     */
    private void saveFile() {
        Log.d(TAG, "saveFile");

        if ((mSampleFile != null) && mSampleFile.exists()) {
            if (NEED_TO_ADD_TO_DB) {
                Uri uri = addToMediaDB(mSampleFile);
                if (uri != null) {
                    mUriString = uri.toString();
                }
            }

            String strFilePath = null;
            String filePathInfo = mSampleFile.getPath();
            if (filePathInfo == null) {
                Log.d(TAG, "mSampleFile.getPath is null");
            } else {
                String strPath;
                // Paths starting with the phone storage path report the phone; any other path
                // reports the SD card.
                if (filePathInfo.startsWith(SettingsAdapter.STORAGE_PHONE)) {
                    strPath = mContext.getResources().getString(R.string.saveinphone);
                } else {
                    strPath = mContext.getResources().getString(R.string.saveinsdcard);
                }
                strFilePath = mContext.getResources().getString(R.string.save_as) + " " + strPath;

                final String filePath = strFilePath;
                // Skipped for call stops, which resume by appending once the call ends.
                if (!stopRecordForCall) {
                    mServiceHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(RecorderService.this.mContext, filePath, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else {
            Log.d(TAG, "mSampleFile is null");
        }
    }

    /**
     * Called with the following parameters to indicate an error has occurred
     * during recording. The current sample file is deleted and the error is
     * shown as a toast.
     * 
     * @param errorCode
     *            string resource id for the error message
     */
    void onFatalError(int errorCode) {
        // The file is deleted from disk and from the media database whenever it is set, even if
        // audio was already written. The toast goes through mServiceHandler, so it appears after
        // the current task finishes.
        if ((mSampleFile != null) && (mSampleFile.getPath() != null)) { // invalid the file
            deleteFromDB(mSampleFile);
            mSampleFile.delete();
        }

        mServiceHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(mContext, errorCode, Toast.LENGTH_SHORT).show();
            }
        });

        if (mNotificationManager != null) {// cancel the bar icon
            mNotificationManager.cancel(R.id.msg_restart_rec);
        }
        DebugUtil.Loge(TAG, "fatal error:" + mContext.getString(errorCode));

    }

    /**
     * Configures a new recorder from settings: source, format and encoder for the three accepted
     * format codes, the size limit, and a new numbered file in the storage directory, then
     * prepares it. Returns false when storage cannot be measured, has no free block or prepare
     * fails; any other format value throws IllegalArgumentException, which doStart treats as a
     * fatal open error.
     */
    public boolean set(RecorderExpanded recorder) {
        Integer quality = (Integer) mSettingAdapter.get(R.string.key_quality);
        Integer format = (Integer) mSettingAdapter.get(R.string.key_format);
        String fileExtension = null;

        // Formats 11 and 9 also set 48,000 Hz and two channels; AMR-NB keeps the recorder's
        // defaults.
        if (11 == format.intValue()) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(11);
            recorder.setAudioSamplingRate(48000);
            recorder.setAudioChannels(2);
            recorder.setAudioEncoder(8);
            fileExtension = ".wav";
        } else if (MediaRecorder.OutputFormat.AMR_NB == format.intValue()) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            fileExtension = ".amr";
        } else if (9 == format.intValue()) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setAudioSamplingRate(48000);
            recorder.setAudioChannels(2);
            recorder.setOutputFormat(9);
            recorder.setAudioEncoder(6);
            fileExtension = ".mp3";
        } else {
            throw new IllegalArgumentException();
        }

        DebugUtil.Logv(TAG, "set\t maxSize=" + mMaxSizeLimit);

        // With a limit the recorder reports reaching it to mRecordInfoListener; without one the
        // info listener is cleared.
        if (0 != mMaxSizeLimit) {
            recorder.setOnInfoListener(mRecordInfoListener);
            recorder.setMaxFileSize(mMaxSizeLimit);
        } else {
            recorder.setOnInfoListener(null);
        }

        // make sure the directory where we're writing
        // the recording is there
        mSampleFile = null;

        // create the file and use the default name: prefix + 3-digit number
        File sampleDir = new File((String) mSettingAdapter.get(R.string.key_storage));
        // mkdir creates only the last level; if the directory is still missing, the StatFs below
        // throws and set() returns false with the unmount toast.
        sampleDir.mkdir();

        int count = 0;
        char num[] = new char[3];
        num[0] = '0';
        num[1] = '0';
        num[2] = '1';
        String nameHead = (String) mSettingAdapter.get(R.string.key_file_prefix);
        String fileName = nameHead + num[0] + num[1] + num[2] + fileExtension;

        // Finds the first free three-digit number from 001: count n tries number n + 1, so with
        // Rec001 to Rec003 present count reaches 3 and the file is Rec004. After 998 increments
        // the loop stops at number 999 whether or not it exists.
        while (new File(sampleDir, fileName).exists()) {
            count++;
            if (count > 998)
                break;
            // next free number
            char tNum[] = new char[3];
            // Digits of count + 1: count 41 gives 42, so '0', 42 % 100 / 10 = '4' and 42 % 10 =
            // '2', forming "042".
            tNum[0] = (char) ((count + 1) / 100 + '0');
            int n = (count + 1) % 100;
            tNum[1] = (char) (n / 10 + '0');
            n = (count + 1) % 10;
            tNum[2] = (char) (n + '0');

            num[0] = tNum[0];
            num[1] = tNum[1];
            num[2] = tNum[2];
            fileName = nameHead + num[0] + num[1] + num[2] + fileExtension;
        }
        mSampleFile = new File(sampleDir, fileName);

        boolean bFlagNormal = false;
        // Single-pass block; each break skips the remaining steps and leaves bFlagNormal false.
        do {

            if (null == mSampleFile) {
                break;
            }

            StatFs st = null;
            try {
                st = new StatFs(mSampleFile.getParentFile().getAbsolutePath());
            } catch (Exception E) {
                Toast.makeText(mContext, mContext.getString(R.string.disk_unmount), Toast.LENGTH_SHORT).show();
                E.printStackTrace();
                return false;

            }

            // One free block suffices here; the reserve check already ran in setLastMaxTime.
            if (null == st || (st.getAvailableBlocks() < 1)) {
                break;
            }

            // start to record
            recorder.setOutputFile(mSampleFile.getAbsolutePath());
            // A prepare failure deletes the new file and its row through onFatalError and returns
            // false.
            try {
                recorder.prepare();
            } catch (IllegalStateException e) {

                onFatalError(R.string.error_fileopen_fail);
                e.printStackTrace();
                break;
            } catch (IOException e) {

                onFatalError(R.string.error_fileopen_fail);
                e.printStackTrace();
                break;
            }

            bFlagNormal = true;
        } while (false);

        return bFlagNormal;
    }

    /**
     * Called from start() with mState already RECORDING. It refreshes the space estimate and fails
     * when none is left, creates the recorder, then reopens the append file or configures a new
     * one through set(), and finally starts recording, broadcasts START_RECORDER and takes a wake
     * lock. Every failure goes through dealException, which resets append and size state, releases
     * the recorder and broadcasts STOP_RECORDER_NORMAL.
     */
    public boolean doStart() {
        boolean bSuc = false;
        Log.d(TAG, "doStart");

        setLastMaxTime();
        if (mLastMaxTime == 0) {
            Log.d(TAG, "doStart mLastMaxTime = 0");
            return false;
        }

        mRecorder = new RecorderExpanded();
        mRecorder.setOnErrorListener(mRecordErrorListener);

        boolean ret = false;
        // append
        if (mAppendId != -1) {
            // Append path: the size limit is applied as is, mSampleFile points at the existing
            // file, and the old duration is passed so elapsed time continues from it. The append
            // fields are consumed here, so a later start makes a new file unless setAppendId runs
            // again.
            try {
                mRecorder.setOnInfoListener(mRecordInfoListener);
                mRecorder.setMaxFileSize(mMaxSizeLimit);
                mSampleFile = new File(mAppendFilePath);
                mRecorder.expandFile(mAppendFilePath, MediaRecorder.AudioSource.MIC);
                mRecorder.setAppendTime(mAppendOldTime);
                mAppendOldTime = 0;
                mAppendId = -1;
                mAppendFilePath = null;
                ret = true;
            } catch (Exception ex) {
                DebugUtil.Loge(TAG, "doStart\t record expandFile error from expandFile");
                dealException();
                Toast.makeText(mContext, R.string.error_append_fail, Toast.LENGTH_SHORT).show();
                return bSuc;
            }
        } else { // normal start
            try {
                ret = set(mRecorder);
            } catch (Exception ex) {
                DebugUtil.Loge(TAG, "doStart\t record expandFile error from set parameters");
                dealException();
                onFatalError(R.string.error_fileopen_fail);
                ex.printStackTrace();
                return bSuc;
            }
        }

        if (!ret) {
            DebugUtil.Loge(TAG, "doStart\t no success before MediaRecorder.start()");
            dealException();
        } else {
            try {
                mRecorder.start();
                mNotificationManager.cancel(R.id.msg_restart_rec); // if has a warning icon, cancel it
                mContext.sendBroadcast(new Intent(START_RECORDER));
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                // Reference counting is off, so the single release in doStop, dealException or
                // onDestroy frees the lock regardless of how many times it was acquired.
                mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        RecorderService.class.getName());
                mWakelock.setReferenceCounted(false);
                mWakelock.acquire();
                bSuc = true;
            } catch (Exception e) {
                DebugUtil.Loge(TAG, "doStart\t no success when MediaRecorder.start()");
                dealException();
                e.printStackTrace();
                onFatalError(R.string.error_start_fail);
            }
        }

        return bSuc;
    }

    /**
     * Shared failure cleanup: forgets append and size settings, resets and releases the recorder,
     * drops the wake lock and notification, goes idle and broadcasts STOP_RECORDER_NORMAL so the
     * UI and receivers treat it as a stop. Callers add their own error toast.
     */
    private void dealException() {
        mAppendOldTime = 0;
        mAppendId = -1;
        mAppendFilePath = null;
        mMaxSizeLimit = 0;

        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }

        if (mWakelock != null) {
            mWakelock.release();
            mWakelock = null;
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.id.msg_restart_rec);
        }
        mState = HALT_ON;
        mContext.sendBroadcast(new Intent(STOP_RECORDER_NORMAL));
    }

    /**
     * Finishes the recorder. A paused recorder is resumed first, then stopped, released and saved
     * through saveFile; a failure at any step runs dealException and shows the internal-error
     * toast. After a call stop it stores the _ID of the first row of the audio query in
     * stopRecordID for the later resume.
     */
    private void doStop() { // do close process
        if (mState == PAUSED) {
            try {
                if (mRecorder != null) {
                    mRecorder._resume(); // media pausing, first to play, then to stop
                }
            } catch (Exception e) {
                Log.e(TAG, "doStop\t has Exception when MediaRecorder.resum()");
                dealException();
                e.printStackTrace();
                onFatalError(R.string.error_app_internal);
            }
        }

        try {
            if (mRecorder != null) {
                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                saveFile();
            }
            if (mWakelock != null) {
                mWakelock.release(); // Release cpu wake look
                mWakelock = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "doStop\t catch Exception when MediaRecorder.stop()");

            stopRecordForCall = false;
            playRingtoneForCall = false; // not play ringtong

            dealException();
            e.printStackTrace();
            onFatalError(R.string.error_app_internal);
        }
        mNotificationManager.cancel(R.id.msg_restart_rec); // if has a warning icon, cancel it
        if (stopRecordForCall) {
            Cursor c = CursorHelper.queryAudioFiles(mContext);
            if (c != null && c.getCount() != 0) {
                c.moveToPosition(0);
                stopRecordID = c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID));
            }
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * A failed pause abandons the recording through dealException with the internal-error toast.
     */
    private void doPause() {
        try {
            if (mRecorder != null) {
                mRecorder._pause();
            }
        } catch (Exception e) {
            Log.e(TAG, "doPause\t catch Exception when MediaRecorder.pause()");
            dealException();
            e.printStackTrace();
            onFatalError(R.string.error_app_internal);
        }
    }

    /**
     * A failed resume abandons the recording the same way.
     */
    private void doResume() {
        try {

            if (mRecorder != null) {
                mRecorder._resume();
            }
        } catch (Exception e) {
            Log.e(TAG, "doResume\t catch Exception when MediaRecorder.resum()");

            dealException();
            e.printStackTrace();
            onFatalError(R.string.error_app_internal);
        }
    }

    /**
     * Stop with the end cue, used by the binder and the notification's stop button; returns the
     * saved Uri string.
     */
    public String stop() {
        stopForeground(true); // clear recording notification
        return stop(true);

    }

    /**
     * Stop without the cue, used by the binder.
     */
    public String stopNoSound() {
        return stop(false);
    }

    /**
     * Shared stop path. It always stops the notification refresh, clears the notification and
     * foreground state, and resets the size limit and append settings. Only when not idle does it
     * pass through RECORDFILE_SAVING, run doStop, notify widgets, stop disk checks and the file
     * observer, and go idle. Returns mUriString, which may belong to an earlier recording.
     */
    private String stop(boolean playsound) {

        DebugUtil.Logv(TAG, "stop playsound=" + playsound + " mState:" + mState);
        mServiceTimeHandler.removeCallbacks(updateNotificationRunnable);
        mNotificationManager.cancel(1);
        stopForeground(true); // clear recording notification
        // Focus and the silenced ringer are kept only when a call without ringing (off-hook)
        // stopped recording; any other stop, a ringing call included, restores them.
        if (!stopRecordForCall || playRingtoneForCall) {
            setMute(false);
        }

        if (playsound) {
            // The end cue plays 50 ms later on the main handler.
            mServiceHandler.postDelayed(new Runnable() {
                public void run() {
                    RecorderService.this.playSoundEffect2(SOUND_EFFECTS_RECORDER_END);
                }
            }, 50);
        }
        if (mAppendId != -1) {
            mAppendOldTime = 0;
            mAppendId = -1;
            mAppendFilePath = null;
        }
        mMaxSizeLimit = 0;

        String strUri = null;
        if (mState == HALT_ON) {
            strUri = mUriString;
        } else {
            mState = RECORDFILE_SAVING;
            doStop();

            sendBroadcast(new Intent("oppo.multimedia.soundrecorder.forwidget.stop"));

            mServiceTimeHandler.removeCallbacks(checkDiskRunnable);
            mSampleFile = null;

            if (mFileObserver != null) {
                mFileObserver.stopWatching();
                mFileObserver = null;
            }

            mState = HALT_ON;
            strUri = mUriString;
        }
        return strUri;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public int getState() {
        return mState;
    }

    /**
     * Changes the state directly without touching the recorder; reached through the binder.
     */
    void setState(int state) {
        mState = state;
    }

    public IBinder asBinder() {
        return null;
    }

    /**
     * Stores the media database id to append to and, for any id except -1, reads its data path and
     * duration into mAppendFilePath and mAppendOldTime. If no row matches, both keep their
     * previous values.
     */
    public void setAppendId(long id) {
        mAppendId = id;

        if (mAppendId != -1) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mAppendId);
            if (uri != null) {
                String[] cursorCols = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION };
                Cursor c = mContext.getContentResolver().query(uri, cursorCols, null, null, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        c.close();
                    } else {
                        c.moveToFirst();
                        mAppendFilePath = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                        mAppendOldTime = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        c.close();
                    }
                }
            }
        }
    }

    /**
     * Path of the current output file, or null between recordings.
     */
    public String getRecordFilePath() {
        String path = null;
        if (mSampleFile != null) {
            path = mSampleFile.getPath();
        } else {
            Log.e(TAG, "getFilePath\t file name not settled");
        }
        return path;
    }

    /**
     * Adds an existing file to the media database and returns whether a Uri came back; a file
     * already in the database, for which addToMediaDB returns null, also gives false.
     */
    public boolean addFiletoMediaDB(String path) {
        boolean bResult = false;
        if (!(path == null || "" == path)) {
            File f = new File(path);
            if (f != null && f.exists()) {
                Uri uri = addToMediaDB(f);
                if (uri != null) {
                    bResult = true;
                }
            }
        }
        return bResult;
    }

    /**
     * Plays a start or stop cue through a new MediaPlayer on the system stream from the raw
     * resource, releasing the player when it completes or reports an error; setup exceptions are
     * only printed.
     */
    private void playSoundEffect(final int type) {
        DebugUtil.Logv(TAG, "playSoundEffect\t ");
        AssetFileDescriptor afd = null;

        if (type == SOUND_EFFECTS_RECORDER_START) {
            afd = mContext.getResources().openRawResourceFd(R.raw.record_start);
        } else if (SOUND_EFFECTS_RECORDER_END == type) {
            afd = mContext.getResources().openRawResourceFd(R.raw.record_stop);
        }

        if (afd != null) {
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {

                        mp.release();// release this resource
                        DebugUtil.Logv(TAG, "onCompletion mMuteSetted=" + mMuteSetted);

                        if (type == SOUND_EFFECTS_RECORDER_START) {

                        }
                    }
                });
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        mp.release(); // release this resource
                        return false;
                    }
                });
                mPlayer.prepare();
                mPlayer.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes transient audio focus on the ring stream when muting and abandons it when unmuting;
     * then, unless mMuteEnable is false, switches a normal ringer to silent and back. Example:
     * ringer normal, setMute(true) makes it silent and sets mMuteSetted; setMute(false) restores
     * normal. A ringer already silent or vibrating is left as is both ways.
     */
    public void setMute(boolean bMute) {
        DebugUtil.Logd(TAG, "setMute =" + bMute);
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (bMute) {
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        if (!mMuteEnable)
            return;

        int ringermode = mAudioManager.getRingerMode();
        // If record is running, mute ringer
        if (bMute && ringermode == AudioManager.RINGER_MODE_NORMAL) {
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            mMuteSetted = true;
        } else if (!bMute) {
            if (ringermode == AudioManager.RINGER_MODE_SILENT && mMuteSetted) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            mMuteSetted = false;
        }

    }

    // checks whether the target storage is low on space
    boolean IsDiskFull() {
        // Reports whether the target storage has no more than the 15,728,640-byte reserve free,
        // with the same path choice and setting rewrite as setLastMaxTime. With neither card
        // mounted, or a null storage path, it reports not full.
        DebugUtil.Logv(TAG, "IsDiskFull run begin");
        StatFs st = null;
        boolean bFull = false;
        String storageDir = (String) mSettingAdapter.get(R.string.key_storage);
        if (mAppendId != -1) {
            storageDir = mAppendFilePath;
        }
        DebugUtil.Logv(TAG, "IsDiskFull run end storageDir = " + storageDir);
        boolean bExternalSdCard = OppoEnvironment.isExternalSdMounted(mContext);
        boolean bInternalSdCard = OppoEnvironment.isInternalSdMounted(mContext);
        if (!bExternalSdCard && !bInternalSdCard) {
            bFull = false;
        } else {
            if (storageDir != null) {
                if (storageDir.contains(SettingsAdapter.STORAGE_PHONE)) {
                    if ((bInternalSdCard) || (!bExternalSdCard && !bInternalSdCard)) {
                        st = new StatFs(SettingsAdapter.STORAGE_PHONE);
                    } else if (!bInternalSdCard && bExternalSdCard) {
                        st = new StatFs(SettingsAdapter.STORAGE_SDCARD);
                        SharedPreferences share = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                        share.edit().putString(mContext.getString(R.string.key_storage), "sdcard")
                                .commit();
                    }
                } else {
                    if ((bExternalSdCard) || (!bExternalSdCard && !bInternalSdCard)) {
                        st = new StatFs(SettingsAdapter.STORAGE_SDCARD);
                    } else if (bInternalSdCard && !bExternalSdCard) {
                        st = new StatFs(SettingsAdapter.STORAGE_PHONE);
                        SharedPreferences share = mContext.getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                        share.edit().putString(mContext.getString(R.string.key_storage), "phone")
                                .commit();
                    }
                }
                long availBlocks = st.getAvailableBlocks();
                long blocksize = st.getBlockSize();
                if (availBlocks * blocksize > BYTES_RESERVED) {
                    bFull = false;
                } else {
                    bFull = true;
                }
                DebugUtil.Logv(TAG, "IsDiskFull run end bFull = " + bFull);
            }
        }
        return bFull;
    }

    /**
     * File name only, or null between recordings; reached through the binder.
     */
    private String getRecordName() {
        return (mSampleFile == null) ? null : mSampleFile.getName();
    }

}
