/*
 * Holds only compile-time constants: intent action strings, a command extra key with its values,
 * preference key names, and small integer codes for track adding, play modes and limits. Every
 * field is a static final primitive or String with a literal value, so Java inlines each value
 * into the classes that read it. Changing one therefore means recompiling those classes, not just
 * this one.
 */
package oppo.multimedia.soundrecorder;

public class ServiceConst {
	public static final String ORIGINAL_SERVICECMD = "com.android.recorder.recorderservicecommand";

	public static final String PLAYBACK_COMPLETE = "com.oppo.recorder.service.playback_complete";

	public static final String SERVICE_FILE_UPDATE = "com.oppo.recorder.service.file_update";

	public static final String AUDIO_FILE_UPDATE = "com.oppo.recorder.service.audio_file_update";

	public static final String FILE_PLAY_ACTION = "com.oppo.recorder.action_file_play";
	
	public static final String UPDATE_NOTIFICATION = "com.oppo.recorder.action_update_notification";

	public static final String ACTION_SERVICE_COMMAND = "com.oppo.recorder.service.command";
	/**
	 * Unlike the recorder-specific actions around it, this value sits in the android.intent.action
	 * namespace.
	 */
	public static final String OPPO_CALL_END = "android.intent.action.END_CALL";
	/**
	 * EXTRA_CMD is a key name, and the CMD_ strings after it are all distinct, so a reader of that
	 * extra can tell them apart by exact string comparison.
	 */
	public static final String EXTRA_CMD = "command";
	public static final String CMD_NEXT = "next";
	public static final String CMD_PREVIOUS = "previous";
	public static final String CMD_PAUSE = "pause";
	public static final String CMD_PLAY = "play";
	public static final String CMD_STOP = "stop";
	public static final String CMD_HEADSETHOOK = "headsethook";
	public static final String CMD_TOGGLE_PAUSE = "togglepause";
	public static final String CMD_START_SERVICE = "startservice";
    public final static String ACTION_SERVICE_NETWORK = "com.oppo.recorder.service.network";
    
    public static final String ACTION_SERVICE_NEXT = "com.oppo.recorder.service.next";
    public static final String ACTION_SERVICE_PAUSE = "com.oppo.recorder.service.pause";
    /**
     * Differs from ACTION_SERVICE_PAUSE only in its suffix, so as strings the two are separate
     * actions.
     */
    public static final String ACTION_SERVICE_PAUSE_IDEL = "com.oppo.recorder.service.pause_idel";
    public static final String ACTION_SERVICE_PLAY = "com.oppo.recorder.service.play";
    public static final String ACTION_SERVICE_PREVIOUS = "com.oppo.recorder.service.previous";
    public static final String ACTION_SERVICE_STOP = "com.oppo.recorder.service.stop";
    public static final String ACTION_SERVICE_TOGGLE_PAUSE = "com.oppo.recorder.service.togglepause";
	public static final String META_CHANGED = "com.oppo.recorder.service.meta_changed";
	public static final String QUEUE_CHANGED = "com.oppo.recorder.service.queue_changed";
	public static final String PLAYSTATE_CHANGED = "com.oppo.recorder.service.playstate_changed";
	public static final String PLAYBACK_VIEWER = "com.oppo.recorder.playback_viewer";
	public final static String PLAYBACK_VIEWER_EXTRA_STATUSBAR = "status_bar";

    public static final String BUFFERING_CHANGED = "com.oppo.recorder.service.buffering_changed";
    public static final String BUFFERING_PREPARED = "com.oppo.recorder.service.buffering_prepared";
    public static final String BUFFERING_BLOCKED = "com.oppo.recorder.service.buffering_blocked";

	/**
	 * Four distinct codes from 0 to 3. Because they are inlined constants, callers compare these
	 * values, not the names, so renumbering changes every compiled reader.
	 */
	public static final int ADD_TRACKS_ACTION_LAST = 0;
	public static final int ADD_TRACKS_ACTION_NOW = 1;
	public static final int ADD_TRACKS_ACTION_NEXT = 2;
	public static final int ADD_TRACKS_ACTION_UPDATE = 3;

	/**
	 * Four distinct timer strings, each different from every CMD_ value above.
	 */
	public static final String CMD_TIMER_STOP_ON = "timer_stop_on";
	public static final String CMD_TIMER_STOP_OFF = "timer_stop_off";
	public static final String CMD_TIMER_STOP_UPDATE = "timer_stop_update";
	public static final String CMD_TIMER_STOP_TICK = "timer_stop_tick";
	public static final String EXTRA_TIMER = "timer";
	public static final String ACTION_STOPFOREGROUND = "com.oppo.recorder.stopforeground";
	
	public static final String PREF_APP_VERSION = "pref_app_version";
	public static final String PREF_PLAYLIST = "pref_playlist";
	public static final String PREF_PLAYLIST_POS = "pref_playlist_pos";
	public static final String PREF_CURRENT_POSITION = "pref_current_position";
	public static final String PREF_PLAY_MODE = "pref_play_mode";
	
	public static final int    PLAYBACKSERVICE_STATUS = 1; 

	// recently history playlist constraint
	public static final int MAX_HISTORY_SIZE = 100;

	// playlist play mode
	public static final int PLAY_MODE_LIST_NORMAL = 0;
	/**
	 * Together with PLAY_MODE_LIST_NORMAL these form the values 0 to 3, one per mode.
	 */
	public static final int PLAY_MODE_SINGLE_REPEAT = 1;
	public static final int PLAY_MODE_LIST_REPEAT = 2;
	public static final int PLAY_MODE_LIST_SHUFFLE = 3;

	public static final int MAX_OPEN_FAIL_COUNT = 5;
}
