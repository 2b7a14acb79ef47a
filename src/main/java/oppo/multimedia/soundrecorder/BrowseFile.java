package oppo.multimedia.soundrecorder;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.oppo.app.OppoNoTitleProgressDialog;
import com.oppo.media.MediaPlayer;
import com.oppo.statistics.NearMeStatistics;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoEditText;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoListView;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class BrowseFile extends Activity implements AdapterView.OnItemClickListener,
                                                    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
                                                    AdapterView.OnItemLongClickListener, OppoListView.ScrollMultiChoiceListener{
	private static final String TAG = "BrowseFile";
	/**
	 * Holds one of the four PLAYER_STATE constants. HALTON means no player is in use, and
	 * onItemClick switches on this value when the same row is tapped again.
	 */
	private int mPlayerState = 0;
	public static final int PLAYER_STATE_HALTON = 0;
	public static final int PLAYER_STATE_READY = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSE = 3;
	/**
	 * Both deleteCurrentCursor and updateDB match rows on this URI by Media.DATA, the absolute
	 * file path.
	 */
	public static final Uri AUDIO_BASE_URI =
		Media.EXTERNAL_CONTENT_URI;
	/**
	 * Dialog ids for showDialog and onCreateDialog. MENU_ITEM_FILEINFOR is Menu.FIRST + 0, which
	 * is 1, so it does not collide with these ids.
	 */
	private static final int RENAME_DIALOG = 2;
	private static final int DELETE_DIALOG = 3;
	private static final int PROCESS_DIALOG = 4;
	/**
	 * The rename text watcher trims any insertion that would push the name past 47 characters. The
	 * limit covers only the core name, not the folder or the extension.
	 */
	public static final int MAX_RENAME_FILELEN = 47;

	/**
	 * Argument values for switchMenuState. They are a separate set from the dialog ids even though
	 * SELECT_NONE and RENAME_DIALOG are both 2.
	 */
	private static final int SELECT_NONE = 2;
	private static final int SELECT_ALL = 1;
	private static final int MENU_ITEM_FILEINFOR = Menu.FIRST + 0;
	private static final int MENU_NONE = Menu.FIRST + 2;
	/**
	 * Byte ceiling handed to the recorder service on append. For non-wav files the service gets
	 * this ceiling minus the current file size.
	 */
	private static final long mLimitBytes = 4089446400L;
	/**
	 * List position of the last row tapped in single mode. startplay moves its query cursor here,
	 * and getcurSelectPosition returns it outside multiple-choice mode.
	 */
	private int mClickItemPosition;
	private MySimpleCursorAdapter mSimpleCursorAdapter;
	private View mPlayerBar;
	private OppoOptionMenuBar mOppoOptionMenuBar;
	private TextView mTotalTime;
	private TextView mCurrentProgressTime;
	/**
	 * Compared with the tapped position to tell starting a new file apart from toggling the
	 * current one. stopPlay resets it to 0, so after a stop a tap on row 0 reaches the HALTON
	 * case, which also calls startplay.
	 */
	public static int mCurrentPosition = 0;
	OppoNoTitleProgressDialog mLoadingDialog = null;
	private TextView mCountShow;
	/**
	 * Row count from the most recent query. It feeds the "n/total" texts and decides whether the
	 * menus are enabled and whether the empty layout is shown.
	 */
	private int mTotalcount;
	private Menu mMenu = null;
	private Dialog mDialog = null;
	private FileAlertDialog mFileAlertDialog = null;
	private OppoMultiSelectHelper mMultiSelect = null;
	private ModeCallback mModeCallback;
	private OppoEmptyBottle mEmptyBottle;
	/**
	 * Set when a long press opens multiple-choice mode. changeToMultipleModeShow uses it to enable
	 * the menu bar, and updateMarkCounttext consumes it on the first single-row count.
	 */
	private boolean mIsItemLongClick = false;
	private NotificationManager mNotificationManager;
	/**
	 * Chooses the wording of the delete confirmation. It is set by deleteItem before the dialog is
	 * shown.
	 */
	private boolean isMultipleDelete = false;
	/**
	 * While true, adapter refreshes are suppressed. It is set by the delete OK handler and by the
	 * observer when the playing file is deleted, and cleared by the progress dialog's dismiss
	 * listener or by onResume.
	 */
	private boolean isDeletingFile = false;
	/**
	 * Delete work built by deleteItem. The dialog's OK handler runs it on a new thread, and
	 * deleteItem shows the confirmation only when it is non-null.
	 */
	private Runnable mRunnable = null;
	/**
	 * True between onResume and onPause. onFileObserver acts only while this is false, so files
	 * changing while the list is visible do not schedule a requery.
	 */
	private boolean isShow = false;
	private OppoListView mListView;
	/**
	 * Keeps the two receivers registered and unregistered as a pair, so the several teardown paths
	 * can call unregisterReceiver more than once without a second unregistration.
	 */
	private boolean isRegisterReceiver = false;
	/**
	 * Display name of the file loaded by startplay. onFileObserver compares the path it receives,
	 * which FileObserver gives relative to the watched folder, against this name.
	 */
	private String mPlayname = "";
	private ActionBar mActionBar;
	private Context mContext = null;
	/**
	 * Toasts are posted to the main looper through this handler, so runToast can be called from
	 * any thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until onServiceConnected, and becomes null again on disconnect.
     */
    private IRecorderService mRecorderService;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DebugUtil.Logv(TAG,"onCreate\t ");
        mContext = getApplicationContext();
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any leftover playback notification. The id 0 is the same one showNotification and
        // removeNotification use.
        mNotificationManager.cancel(0);
		setContentView(R.layout.layout_browse_file);
		mLocale = getResources().getConfiguration().locale;

		mListView = (OppoListView)findViewById(R.id.browser_list);
		mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		mListView.setSpringEnabled(true);
		mEmptyBottle = (OppoEmptyBottle)findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.no_record_file);
		mEmptyBottle.useDeepColorStyle(false);
        mEmptyBottle.startAnim();
		// The adapter owns the list cursor. Every later replacement or teardown closes that cursor
		// before dropping the adapter.
		mSimpleCursorAdapter = CursorHelper.getSimpleCursorAdapter(this,mListView);
		mListView.setAdapter(mSimpleCursorAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setScrollMultiChoiceListener(this );
        mListView.setOnItemLongClickListener(this);
        registerForContextMenu(mListView);
        // A player exists from the start in HALTON. stopPlay and onError release it and set it to
        // null, and startplay creates a new one when needed.
        mPlayer = new MediaPlayer();
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayerState = PLAYER_STATE_HALTON;
		// The progress view starts without time labels. findProgressText rebinds it with both
		// labels and the live player once playback begins.
		mProgressHelper = new SeekBarHelper(
                new SeekBarHelper.ProgressView((MySeekBar)findViewById(R.id.playerseekbar), null,
                        null));
        mOppoOptionMenuBar = (OppoOptionMenuBar)findViewById(R.id.oppo_option_menu_bar);
        mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_normal_browse_file);
        mOppoOptionMenuBar.setOnOptionsItemSelectedListener(new OppoOptionMenuBar.OnOptionsItemSelectedListener() {
            public boolean onOptionsItemSelected(OppoMenuItem item) {
                return onOppoOptionsMenuItemSelected(item);
            }
        });
        mMultiSelect = new OppoMultiSelectHelper(this, mOppoOptionMenuBar);
        mSimpleCursorAdapter.setOppoMultiSelectHelper(mMultiSelect);
        mModeCallback = new ModeCallback();

        // This query is only used to count rows and is closed at once. A null cursor is treated
        // like an empty list: empty layout and a disabled menu bar.
        Cursor c = CursorHelper.queryAudioFiles(this);
        if(c != null ){
        	mTotalcount = c.getCount();
            c.close();
            if(mTotalcount == 0){
        		updateLayout(true);
                mOppoOptionMenuBar.setEnabled(false);
                mOppoOptionMenuBar.invalidateOptionMenuBar();
            }
        }else{
        	updateLayout(true);
            mOppoOptionMenuBar.setEnabled(false);
            mOppoOptionMenuBar.invalidateOptionMenuBar();
        }

		mCurrentProgressTime = (TextView)findViewById(R.id.player_time01);
		mCurrentProgressTime.setText("00:00:00");
		mTotalTime = (TextView)findViewById(R.id.player_time02);
		mTotalTime.setText("00:00:00");
		mCountShow = (TextView)findViewById(R.id.player_number);
		// The counter reads "0/total" until findProgressText replaces the 0 with the played row's
		// one-based index.
		mCountShow.setText("0/"+mTotalcount);
        findViewById(R.id.playerseekbar).setEnabled(false);
		mPlayerBar = findViewById(R.id.playerzoom);
		mPlayerBar.setVisibility(View.GONE);
		mActionBar = getActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		registerStorageListener();
		isNeedReQueryCursor = false;
        // Both storage roots have the same store_dir subfolder watched, and each event goes
        // through onFileObserver.
        mFileObserverSD = new FileObserver(SettingsAdapter.STORAGE_SDCARD
                + File.separatorChar + getString(R.string.store_dir)) {
            @Override
            public void onEvent(int event, String path) {
                onFileObserver(event, path);
            }
        };
        mFileObserverPhone = new FileObserver(SettingsAdapter.STORAGE_PHONE
                + File.separatorChar + getString(R.string.store_dir)) {
            @Override
            public void onEvent(int event, String path) {
                onFileObserver(event, path);
            }
        };
        mFileObserverSD.startWatching();
        mFileObserverPhone.startWatching();
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The service is started first because bindService is called with flags 0, which does not
        // create the service. The bind then only connects to the instance that is already running.
        startService(new Intent(this, RecorderService.class));
        bindService(new Intent(this, RecorderService.class), mConnection, 0);
	}
    /**
     * Runs on the observer's own thread. Only moves, deletes, attribute changes and finished
     * writes count, and only while the activity is hidden. Such an event sets isNeedReQueryCursor
     * so that onResume rebuilds the list once.
     */
    protected void onFileObserver(int event, String path) {
        if ((event == FileObserver.MOVED_FROM || event == FileObserver.DELETE
                || event == FileObserver.ATTRIB || event == FileObserver.CLOSE_WRITE) && !isShow) {
            Log.v(TAG, "onFileObserver\t event=" + event + " Need ReQueryCursor! path:" + path);
            runOnUiThread(new Runnable() { // the player and its state belong to the UI thread
                public void run() {
                    // A delete of the file currently loaded pauses the player instead of releasing
                    // it. The cleared path together with isDeletingFile makes the next onResume
                    // call stopPlay.
                    if (path.equals(mPlayname) && event == FileObserver.DELETE) {
                        // the playing file was deleted: pause playback and forget the current file
                        Log.d(TAG, "isDeletingFile mPlayer.pause");
                        mCurrentPlayFilePath = null;
                        mPlayname = null;
                        isDeletingFile = true;
                        removeNotification();
                        if (mPlayer != null) {
                            mPlayer.pause();
                            mPlayerState = PLAYER_STATE_PAUSE;
                        }
                    }
                }
            });
            isNeedReQueryCursor = true;
        }
    }

    @Override
	public void onResume() {
		DebugUtil.Logv(TAG, "onResume\t ");
		isShow = true;
		// Adapter updates stay blocked while a delete thread is running, so rows are not redrawn
		// from a cursor that is losing entries.
		if(mSimpleCursorAdapter != null && isDeletingFile == false){
         DebugUtil.Logv(TAG, "onResume\t setUpdateAble(true)");
			mSimpleCursorAdapter.setUpdateAble(true);
		}
		// The flag is cleared before requerying, so any number of file events collected while
		// hidden cause a single rebuild.
		if(isNeedReQueryCursor == true){
			DebugUtil.Logv(TAG, "onResume\t NeedReQueryCursor");
			isNeedReQueryCursor = false;
			reQueryCursor();
    }

        if (mPlayer != null) {
            DebugUtil.Logv(TAG, "onResume\t mProgressHelper.setState:" + mPlayerState);
            // This is the case the observer leaves behind when the playing file was deleted: stop
            // fully. Otherwise the progress display is set back to the stored player state.
            if (isDeletingFile && mCurrentPlayFilePath == null) {
                Log.d(TAG, "stopPlay");
                isDeletingFile = false;
                stopPlay();
            } else {
            mProgressHelper.setState(mPlayerState);
        }
		}
		super.onResume();
		NearMeStatistics.onResume(this);
    }

	/**
	 * Leaves multiple-choice mode first, because the checked positions belong to rows of the old
	 * cursor. Then it closes the old cursor, builds a new adapter from a fresh query, reattaches
	 * the multi-select helper, and resetCountText recounts the rows.
	 */
	private void reQueryCursor() {
		DebugUtil.Logv(TAG, "reQueryCursor\t call");

		if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
	        	mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            changeToSingleModeShow();
	    }
		if(mSimpleCursorAdapter != null){
			Cursor cursor = mSimpleCursorAdapter.getCursor();
			if(cursor != null){
	       	 cursor.close();
    		}
		}
		mSimpleCursorAdapter = CursorHelper.getSimpleCursorAdapter(this,mListView);
		mSimpleCursorAdapter.setOppoMultiSelectHelper(mMultiSelect);
		mListView.setAdapter(mSimpleCursorAdapter);
		resetCountText();
	}

	/**
	 * The media actions carry file data, so their filter needs the "file" scheme. START_RECORDER
	 * gets its own filter without a scheme, because a filter that has a data scheme does not match
	 * an intent without data.
	 */
	private void registerStorageListener() {
		if (isRegisterReceiver == false) {
			IntentFilter aIntentFilter = new IntentFilter();
			aIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            aIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            aIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			aIntentFilter.addDataScheme("file");

			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(RecorderService.START_RECORDER);

			registerReceiver(mountEventReceiver, aIntentFilter);
			registerReceiver(mReceiver, mFilter);
			isRegisterReceiver = true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Kept so that switchMenuState can toggle the select items. onCreateActionMode later
	    // replaces it with the action mode's menu.
	    mMenu = menu;
	    getMenuInflater().inflate(R.menu.action_menu_browse_file, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
	    // With no rows both select items are hidden. updateActionBar then applies the current
	    // choice mode with a count of 0.
	    boolean isMultiple =  mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	    if(mTotalcount == 0){
	        switchMenuState(MENU_NONE);
	    }
	    updateActionBar(0,isMultiple);
        return true;
	}

	/**
	 * Picks one of three outcomes. An empty list clears the subtitle, hides the select items and
	 * shows the empty layout. Single mode clears the subtitle and hides the select items. In
	 * multiple-choice mode, if no action mode exists yet one is started; its onCreateActionMode
	 * calls back here and takes the subtitle branch. For example, 3 checked of 5 gives the
	 * subtitle "3/5" and shows item_cancel_all, while 5 of 5 shows item_select_all instead.
	 */
	private void updateActionBar(int count,boolean showCount){
	    if(mActionBar !=null){
	        if(mTotalcount == 0){
	            mActionBar.setSubtitle(null);
	            switchMenuState(MENU_NONE);
	            updateLayout(true);
	        }else if(!showCount){
	            mActionBar.setSubtitle(null);
	            switchMenuState(MENU_NONE);
	        }else{
	            if(mModeCallback.getActionMode() == null){
	                mMultiSelect.startActionMode(mModeCallback);
	            }else{
	                String subtitle = count+"/"+mTotalcount;
	                mModeCallback.getActionMode().setSubtitle(subtitle);
	                if(mTotalcount == count){
	                    switchMenuState(SELECT_ALL);
	                }else{
	                    switchMenuState(SELECT_NONE);
	                }
	            }
	        }
	    }
	}

    /**
     * Does nothing until a menu exists. findItem must find both select ids in whichever menu mMenu
     * currently holds.
     */
    private void switchMenuState(int state){
        if (mMenu != null) {
            Log.d(TAG, "switchMenuState the state is " + state);
            switch (state) {
                case SELECT_ALL: {
                    MenuItem item = mMenu.findItem(R.id.item_select_all);
                    item.setVisible(true);
                    item = mMenu.findItem(R.id.item_cancel_all);
                    item.setVisible(false);
                    break;
                }
                case SELECT_NONE: {
                    MenuItem item = mMenu.findItem(R.id.item_cancel_all);
                    item.setVisible(true);
                    item = mMenu.findItem(R.id.item_select_all);
                    item.setVisible(false);
                    break;
                }
                case MENU_NONE: {
                    MenuItem item = mMenu.findItem(R.id.item_cancel_all);
                    item.setVisible(false);
                    item = mMenu.findItem(R.id.item_select_all);
                    item.setVisible(false);
                    break;
                }
                default:
                    break;
            }
        }
    }

	/**
	 * Each action re-queries the audio rows. If the query is null or empty, it closes the cursor,
	 * shows the not-exist toast and returns false. Every item except edit reads the path and the
	 * _ID of the row at getcurSelectPosition. Edit only refreshes mTotalcount before switching to
	 * mark mode.
	 */
	private boolean onOppoOptionsMenuItemSelected(OppoMenuItem item) {
		Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
		if(cursor != null && cursor.getCount() != 0){
			String thePath = null;
			long id = 0;
			if(item == null){
				return false;
			}else if(item.getItemId() != R.id.item_edit){
				int pos = getcurSelectPosition();
				 Log.i(TAG,"onOppoOptionsMenuItemSelected pos = "+pos);
				cursor.moveToPosition(pos);
				thePath = cursor.getString(CursorHelper.DATA_INDEX);
				Log.i(TAG,"onOppoOptionsMenuItemSelected pos = "+pos+",thePath = "+thePath);
				id = cursor.getLong(cursor.getColumnIndex(Media._ID));
				cursor.close();
			}else{
				Cursor c = CursorHelper.queryAudioFiles(this);
				Log.i(TAG,"item_edit");
                if (c != null) {
                    mTotalcount = c.getCount();
                    c.close();
                }
                cursor.close();
			}
			if(item == null){
				return false;
			}

			switch (item.getItemId()) {
				case R.id.item_delete:
					deleteItem();
					break;
				case R.id.item_edit:
                    changeToMarkMode();
					break;
				case R.id.item_infor:
						    showDialog(MENU_ITEM_FILEINFOR);
					break;

				// Appending requires an idle call state and at least 4096 bytes of room under
				// mLimitBytes. For example, a 1000000-byte file leaves 4088446400 bytes, which is
				// passed as the size limit unless the file is wav, in which case the full ceiling
				// is passed. Only when the service's start() returns true does the screen tear
				// down and finish.
				case R.id.item_continue:
					Log.i(TAG, "expand file path = " + thePath);
					ITelephony itelephony = ITelephony.Stub
											.asInterface(ServiceManager.getService(Context.TELEPHONY_SERVICE));
					boolean isIdle = false;
					// Takes the last three characters of the path as the format, compared
					// case-insensitively with "wav".
					String format = thePath.substring(thePath.length() - 3);
					long limit = mLimitBytes - RecorderUtil.getFileSize_Long(thePath);
					try {
						// If the telephony call throws, isIdle stays false and the append is
						// refused with the call-state toast.
						isIdle = itelephony.getCallState() == android.telephony.TelephonyManager.CALL_STATE_IDLE;
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isIdle == false) {
                        runToast(R.string.error_start_call);
					} else if (limit < 4096) {
                        Toast.makeText(this, R.string.error_max_mms,
                                Toast.LENGTH_SHORT).show();
					} else {
						try {
                            if (mRecorderService.IsDiskFull()) {
                                runToast(R.string.disk_full);
                            } else {
								if(canBeAppend(thePath)){
                                boolean successed = false;
                                try {
                                        if (format.toLowerCase().equals("wav")) {
                                    		mRecorderService.setMaxSizeLimit(false, mLimitBytes);
                                        } else {
                                    		mRecorderService.setMaxSizeLimit(false, limit);
                                        }
                                	mRecorderService.setAppendId(id);
                                	successed = mRecorderService.start();
                                } catch (RemoteException e) {
                                    	e.printStackTrace();
                                }
                                if (successed == false) {
                                    runToast(R.string.error_append_fail);
                                    // On a failed start the break leaves the switch, and the
                                    // screen stays open with its observers and receivers still
                                    // active.
                                    break;
                                }
                                // The append path tears down in the same order as the other exits
                                // before finish: observers, playback, receivers, then the
                                // adapter's cursor.
                                mFileObserverSD.stopWatching();
                                mFileObserverPhone.stopWatching();
                                stopPlay();
                    				unregisterReceiver();
								if(mSimpleCursorAdapter != null){
								Cursor cursor1 = mSimpleCursorAdapter.getCursor();
								if(cursor1!= null){
									cursor1.close();
								}
								mSimpleCursorAdapter = null;
								}
                                mListView.setAdapter(null);
                                finish();
                                }else{
                                    runToast(R.string.player_error);
								}

                            }
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
				case R.id.set_as:
					SendSetUtil.setAs(id , this);
					break;
				case R.id.item_send:
					// The position is passed back into onItemClick while playing. Since
					// mCurrentPosition already equals mClickItemPosition, this reaches the PLAYING
					// case and pauses before the share chooser opens.
					if(getcurPlayState() == PLAYER_STATE_PLAYING){
						onItemClick(null,null,mClickItemPosition,0);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(thePath)));
					intent.setType("audio/*");
					startActivity(Intent.createChooser(intent, getString(R.string.send)));
					break;
				case R.id.item_rename:
					// The rename dialog edits only the core name. The full path stays in
					// mRenameInputStr so that core2Full can rebuild the target path in the same
					// folder.
					mRenameInputStr = thePath;
					try {
						showRenameDialog();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			return true;
		}else{
                    if (cursor != null) {
                        cursor.close();
                    }
                    runToast(R.string.record_file_not_exist);
			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
           // Home runs the full teardown and reports RESULT_CANCELED before finishing.
           case android.R.id.home: {
               unregisterReceiver();
               stopPlay();
               mFileObserverSD.stopWatching();
               mFileObserverPhone.stopWatching();
               setResult(RESULT_CANCELED);
               if (mSimpleCursorAdapter != null) {
                   Cursor cursor = mSimpleCursorAdapter.getCursor();
                   if (cursor != null) {
                       cursor.close();
                   }
                   mSimpleCursorAdapter = null;
               }
               finish();
               break;
           }
	           // With every row checked, item_select_all is the visible item and markAll(false)
	           // unchecks all rows. Otherwise item_cancel_all is visible and markAll(true) checks
	           // all rows.
	           case R.id.item_select_all:
	               markAll(false);
	               break;
	           case R.id.item_cancel_all:
	               markAll(true);
	               break;
	           default:
	               break;
	       }
	    // Redraws the rows so their checkboxes reflect the new checked positions.
	    mListView.invalidateViews();
	    return super.onOptionsItemSelected(item);
	}


    /*
     * change file list choice mode from single to multiple selection style
     */
    private void changeToMarkMode() {
        // Old checked positions are cleared before the switch, so the new mode starts with nothing
        // selected.
        mListView.clearChoices();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        changeToMultipleModeShow();
    }

    /*
     * change file list show style from single to multiple selection style
     */
    private void changeToMultipleModeShow() {
        // Playback is stopped because stopPlay hides the player bar, which multiple-choice mode
        // does not use.
        stopPlay();
        mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_select_one_browse_file, 2, false);
        // Enabled only when entered through a long press, which has already checked one row.
        // Entering through the edit action starts with no row checked and a disabled bar.
        mOppoOptionMenuBar.setEnabled(mIsItemLongClick, false);
        // Starts the action mode through updateActionBar's multiple-choice branch.
        updateActionBar(0,true);
    }
    /*
     * change file list show style from multiple to single selection style
     */
    private void changeToSingleModeShow() {
        // Restores the normal menu, enabled only when rows exist. updateActionBar(0, false) then
        // clears the subtitle and hides both select items.
        mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_normal_browse_file);
        if (mTotalcount == 0) {
            mOppoOptionMenuBar.setEnabled(false);
        } else {
        	mOppoOptionMenuBar.setEnabled(true);
        }
        mOppoOptionMenuBar.invalidateOptionMenuBar();
        updateActionBar(0,false);
    }

	/**
	 * The parent and view arguments are unused, so internal callers pass null to trigger the play
	 * and pause toggle for a position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In multiple-choice mode the list has already flipped the row's checked state, so only
        // the count, subtitle and menu need refreshing.
        if (ListView.CHOICE_MODE_MULTIPLE == mListView.getChoiceMode()) {
            /*
             * update checkbox check status
             */
            updateMarkCounttext();
            mSimpleCursorAdapter.notifyDataSetChanged();
        } else {
            mClickItemPosition = position;
            // A different row always starts fresh playback. The same row steps the state machine:
            // HALTON starts, PLAYING pauses and abandons focus, PAUSE requests focus and resumes.
            if (mCurrentPosition != position) {
                startplay();
            } else {
				switch(mPlayerState){
					case PLAYER_STATE_HALTON:
                        startplay();
						break;
					case PLAYER_STATE_READY:
							if (mPlayer != null) {
								if(mAudioManager != null){
									mAudioManager.abandonAudioFocus(mAudioFocusListener);
								}
								findProgressText();
								mPlayer.start();
								mPlayer.setOnCompletionListener(this);
								mPlayerState = PLAYER_STATE_PLAYING;
								showNotification();
							}
						break;
					case PLAYER_STATE_PLAYING:
							if (mPlayer != null) {
								mPlayer.pause();
								mPlayerState = PLAYER_STATE_PAUSE;
								showNotification();
								mProgressHelper.setState(mPlayerState);
								if(mAudioManager != null){
									mAudioManager.abandonAudioFocus(mAudioFocusListener);
								}
							}
						break;
					case PLAYER_STATE_PAUSE:
							if (mPlayer != null) {
								requestAudioFocusInRecorder();
								mPlayer.start();
								mPlayer.setOnCompletionListener(this);
								mPlayerState = PLAYER_STATE_PLAYING;
								showNotification();
								mProgressHelper.setState(mPlayerState);
							}
						break ;
					default :
                        startplay();
						break ;
					}
				}
				// Rows are redrawn so the playing indicator follows the state, unless a delete is
				// running, in which case updates stay blocked.
				if(mSimpleCursorAdapter != null){
					if(isDeletingFile == false){
						mSimpleCursorAdapter.notifyDataSetChanged();
					}
					mSimpleCursorAdapter.setUpdateAble(isDeletingFile ? false :true);
				}
            // Remembered so that the next tap on this row toggles playback instead of restarting
            // it.
            mCurrentPosition = position;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only acts in single mode. Returning true in both branches consumes the long press, so no
        // item click follows it.
        if (ListView.CHOICE_MODE_MULTIPLE != mListView.getChoiceMode()) {
            /*
             * change file list choice mode from single to multiple selection style
             */
            mIsItemLongClick = true;
            // The count is refreshed first, because updateMarkCounttext and the action bar
            // subtitle compare against it.
            Cursor c = CursorHelper.queryAudioFiles(this);
            if (c != null) {
                mTotalcount = c.getCount();
                c.close();
            }
            changeToMarkMode();
            /*
             * check the long-clicked item
             */
            mListView.setItemChecked(position, true);
            updateMarkCounttext();
            mSimpleCursorAdapter.notifyDataSetChanged();

        }
        return true;
    }

	/**
	 * Shows the player bar and the per-item menu, creates a player if an earlier stop or error
	 * dropped it, and takes transient audio focus. It then loads the file at mClickItemPosition
	 * from a fresh query and prepares it synchronously. Any exception closes the cursor, drops the
	 * player, shows a toast, sets HALTON and returns false. Otherwise it starts playback, posts
	 * the notification and binds the progress views.
	 */
	private boolean startplay() {
        boolean result = true;
        mPlayerBar.setVisibility(View.VISIBLE);
        findViewById(R.id.playerseekbar).setEnabled(true);
        mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_click_browse_file);
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
        }
		requestAudioFocusInRecorder();
		Cursor c = null;
        try {
            mPlayer.reset();
            c = CursorHelper.queryAudioFiles(getApplicationContext());
            if (c != null) {
                c.moveToPosition(mClickItemPosition);
                mTotalcount = c.getCount();
                // The same row supplies both the data source and mCurrentPlayFilePath, and the
                // display name is kept for the notification text and for the observer's name
                // check.
                mPlayer.setDataSource(c.getString(CursorHelper.DATA_INDEX));
                mPlayname = c.getString(CursorHelper.DISPLAY_NAME_INDEX);
                mCurrentPlayFilePath = c.getString(CursorHelper.DATA_INDEX);
                c.close();
            }
			mPlayer.prepare();
		} catch (Exception e) {
            if (c != null) {
                c.close();
			}
			mediaPlayerError();
            mPlayerState = PLAYER_STATE_HALTON;
			return false;
		}
        mPlayer.start();
        mPlayerState = PLAYER_STATE_PLAYING;
        showNotification();
        findProgressText();
        return result;
	}
	/**
	 * Tapping the notification reopens this activity. The title follows the state: playing or
	 * paused, and no title for any other state. FLAG_ONGOING_EVENT keeps it from being swiped away
	 * until removeNotification cancels id 0.
	 */
	private void showNotification() {
		Intent notificationIntent = new Intent();
        notificationIntent.setClassName(getPackageName(), BrowseFile.class.getName());
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(this);
		builder.setContentIntent(pendingIntent);
		if (PLAYER_STATE_PLAYING == mPlayerState) {
            builder.setContentTitle(getString(R.string.play_record));
		} else if (PLAYER_STATE_PAUSE == mPlayerState) {
            builder.setContentTitle(getString(R.string.pause_recordfile));
		}
		builder.setContentText(mPlayname);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.status_bar_icon_default));
		builder.setWhen(0);
		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(0, notification);
	}

	private void removeNotification() {
        if (mNotificationManager != null) {
        	mNotificationManager.cancel(0);
		}
	}

	/**
	 * Checks the flag so that the several teardown paths, plus onDestroy, can call this in any
	 * order.
	 */
	private void unregisterReceiver() {
		if (isRegisterReceiver) {
			unregisterReceiver(mountEventReceiver);
			unregisterReceiver(mReceiver);
			isRegisterReceiver = false;
		}
	}
	private boolean isNeedReQueryCursor = false;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		        case MENU_ITEM_FILEINFOR:
		        case RENAME_DIALOG:
		        	dialog = showInformationDialog();
					break;
				case DELETE_DIALOG:
					dialog = showDeleteDialog();
					break;
				case PROCESS_DIALOG:
					dialog = showProgressDialog();
					break ;
				default:
					dialog = super.onCreateDialog(id);
					break;
		}
		return dialog;
	}

	/**
	 * Shows the dialog itself. onPrepareDialog then makes it non-cancelable and attaches the
	 * dismiss listener that restarts the observers.
	 */
	private Dialog showProgressDialog() {
		mLoadingDialog = new OppoNoTitleProgressDialog(this);
		mLoadingDialog.setMessage(getString(R.string.deleting));
        mLoadingDialog.setCancelable(true);
        mLoadingDialog.show();
		return mLoadingDialog;
	}


	/**
	 * Multiple deletes get a generic message. A single delete quotes delFileName, and under the
	 * "th" language the closing quote and the question-mark string are left off. onPrepareDialog
	 * rebuilds the same text each time the dialog is reused.
	 */
	private Dialog showDeleteDialog() {
		Resources resource = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(resource.getString(R.string.confirm_delete_title));
		if(isMultipleDelete){
			builder.setMessage(resource.getString(R.string.confirm_delete_message2));
		}else{
			if(Locale.getDefault().getLanguage().equals("th")){
				builder.setMessage(resource.getString(R.string.delete_one_file_message) + "\""
					+ delFileName );
		    	}else{
				builder.setMessage(resource.getString(R.string.delete_one_file_message) + "\""
					+ delFileName +"\""+resource.getString(R.string.delete_one_file_message_questionmark));
			}
		}
		builder.setPositiveButton(android.R.string.ok, mDeleteDialogClickOKListener);
		builder.setNegativeButton(android.R.string.cancel, null);
		return builder.create();
	}

	private DialogInterface.OnClickListener mDeleteDialogClickOKListener = new DialogInterface.OnClickListener() {
	    @Override
		public void onClick(DialogInterface dialog, int which) {
		    // Ignored while mNoActionInTheDialog is set, which happens from a mount or eject
		    // broadcast until the media scan finishes.
		    if(!mNoActionInTheDialog){
		        DebugUtil.Logv(TAG, "showDeleteDialog\t onClick\t ok");
		        stopPlay();
				showDialog(PROCESS_DIALOG);
				isDeletingFile = true;
				if(mSimpleCursorAdapter  != null){
					mSimpleCursorAdapter.setUpdateAble(false);
				}
				// The observers are stopped before the thread starts, so the app's own deletions
				// do not schedule a requery. The runnable ends with removeDialog(PROCESS_DIALOG),
				// whose dismiss listener restarts them.
				Thread deleteFileThread = new Thread(mRunnable);
				mFileObserverSD.stopWatching();
				mFileObserverPhone.stopWatching();
				deleteFileThread.start();
			}
		}
	};

	private String delFileName = null;
	/**
	 * Scans for the char 0xD83D followed immediately by a char in 0xDE01..0xDE4F and returns true
	 * on the first such pair. A null string, or one without such a pair, returns false.
	 */
	public boolean judgeStringHasEmoji(String s) {
		boolean hasEmoji = false;
		if (s == null)
			return hasEmoji;
		for (int i = 0; i < s.length(); i++) {
			int ch1 = s.charAt(i);
			if (0xD83D == ch1) {
				if (i + 1 < s.length()) {
					int ch2 = s.charAt(i + 1);
					if (ch2 >= 0xDE01 && ch2 <= 0xDE4F)
						return true;
				}
			}
		}
		return hasEmoji;
	}
	/**
	 * Builds the new full path from the edited core name. An empty field or a missing source file
	 * only shows a toast. The rename is attempted only when the target does not exist. Keeping the
	 * same name counts as success because the paths compare equal, and in that case updateDB
	 * rewrites the row with the same values.
	 */
	private DialogInterface.OnClickListener mRenameDialogClickOKListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		    if(!mNoActionInTheDialog){
		        mRenameOutputStr = core2Full(mOppoEditText.getText().toString(), mRenameInputStr);
		        if (mOppoEditText.getText().toString().length() == 0) {
                    runToast(R.string.error_none_filename);
		        } else {
		            boolean canRename = !new File(mRenameOutputStr).exists();
		            boolean isOldFileExist = new File(mRenameInputStr).exists();
		            if (isOldFileExist == false) {
                        runToast(R.string.record_file_not_exist);
		            }else{
		                if (canRename == true) {
		                            canRename &= new File(mRenameInputStr).renameTo(new File(
		                                mRenameOutputStr));
		                }

		                if (canRename == false
		                            && mRenameInputStr.compareTo(mRenameOutputStr) != 0) {
                            runToast(R.string.error_title);
		                } else {
		                            updateDB();
		                }
		                exitMultipleMode();
		            }
		        }
			}
		}
	};

	/**
	 * Keeps the live action mode so updateActionBar can set its subtitle. Ending the mode, for
	 * example by the back arrow, returns the list to single mode and the normal menu.
	 */
	private class ModeCallback implements AbsListView.MultiChoiceModeListener{
	    private ActionMode mActionMode = null;
		public ActionMode getActionMode(){
		    return mActionMode;
		}
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.item_select_all:
                    markAll(false);
                    break;
                case R.id.item_cancel_all:
                    markAll(true);
                    break;
                default:
                    break;
            }
            mListView.invalidateViews();
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode menu becomes mMenu, so switchMenuState toggles the select items
            // shown in the action mode.
            mActionMode = mode;
            mMenu = menu;
            getMenuInflater().inflate(R.menu.action_menu_browse_file, menu);
            mode.setTitle(R.string.recorder_list_title_select);
            updateActionBar(0, true);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            changeToSingleModeShow();
            mListView.invalidateViews();
    }

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false reports that the menu was not changed here. The select items are
			// toggled only by switchMenuState.
			return false;
		}
	}

	private PowerManager  mPM;
	private boolean mNoActionInTheDialog = false;

	/**
	 * Writes false for each position from 0 to size - 1, so positions at or beyond size keep their
	 * values.
	 */
	private static void clearAll(SparseBooleanArray sba, int size) {
		for (int i =0; i < size; i++) {
			sba.put(i, false);
		}
	}
	private Locale mLocale;


	/**
	 * Recounts rows, treating a null cursor as 0, and resets the counter to "0/total". An empty
	 * result leaves multiple-choice mode and finishes the action mode, while updateActionBar has
	 * already switched to the empty layout. A non-empty result restores the normal layout.
	 */
	private void resetCountText() {
		Cursor c = CursorHelper.queryAudioFiles(this);
		if(c != null ){
      	 mTotalcount = c.getCount();
       	 c.close();
		}else{
			mTotalcount = 0;
		}

		mCountShow.setText("0/"+mTotalcount);
		boolean isMultiple;
		if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
		    isMultiple = true;
		}else{
		    isMultiple = false;
		}
		updateActionBar(0,isMultiple);
		if(mTotalcount == 0){
	        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	        changeToSingleModeShow();
	        mMultiSelect.finishActionMode();
		}else{
			updateLayout(false);
		}
	}

    /**
     * Counts the checked positions among rows 0 to total - 1 of a fresh query. For example,
     * checked rows 0 and 2 out of 5 give the subtitle "2/5" and the select-more menu. A count of 0
     * disables the bar.
     */
    public void updateMarkCounttext() {
        Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
        if (cursor != null) {
            int count = 0;
            int total = cursor.getCount();
            for (int i = 0; i < total; i++) {
                if (mListView.getCheckedItemPositions().get(i)) {
                    count++;
                }
            }
            cursor.close();
            updateActionBar(count,true);
            if (count == 0) {
                mOppoOptionMenuBar.setEnabled(false);
            } else {
                if (count == 1) {
                    // The first single check after a long press returns early, keeping the menu
                    // that changeToMultipleModeShow already set. Clearing the flag means later
                    // single selections load the select-one menu normally.
                    if (mIsItemLongClick) {
                        mIsItemLongClick = false;
                        return;
                    }
                    mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_select_one_browse_file);
                    mOppoOptionMenuBar.setMajorOperationCount(2);
                } else {
                    mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_select_more_browse_file);
                }
                mOppoOptionMenuBar.setEnabled(true);
            }
            mOppoOptionMenuBar.invalidateOptionMenuBar();
        }
	}

	/**
	 * A finished file is released completely, so the next tap on any row goes through startplay.
	 */
	public void onCompletion(MediaPlayer mp) {
        stopPlay();
	}

	/**
	 * Set by onKeyDown, so onKeyUp only reacts to keys whose press also reached this activity.
	 */
	private boolean isMyKeyMessage = false;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		if(isMyKeyMessage){
			isMyKeyMessage = false;

			if(KeyEvent.KEYCODE_BACK == keyCode){
				if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
					mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		            changeToSingleModeShow();
		            Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
		            if(cursor != null){
		                mListView.clearChoices();
		                mTotalcount = cursor.getCount();
		                resetCountText();
		                cursor.close();
		                Log.i(TAG,"cursor !=null ");
		            }
		            mListView.invalidateViews();
				}else{
					if(mPlayerState != PLAYER_STATE_HALTON){
		                    stopPlay();
		            }
		            mFileObserverSD.stopWatching();
		            mFileObserverPhone.stopWatching();
		                unregisterReceiver();
					setResult(RESULT_CANCELED);
					if(mSimpleCursorAdapter != null){
					Cursor cursor = mSimpleCursorAdapter.getCursor();
					if(cursor!= null){
						cursor.close();
					}
					mSimpleCursorAdapter = null;
					}
					mListView.setAdapter(null);
					finish();
				}
			}else{
				result = super.onKeyUp(keyCode,event);
			}
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		isMyKeyMessage = true;
		return super.onKeyDown(keyCode,event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	 		// Only a locale change closes the screen. The cached locale would otherwise no longer
	 		// match, and playback itself is stopped later in onDestroy.
	 		if (!mLocale.equals(newConfig.locale)) {
		      	 unregisterReceiver();
		                mFileObserverSD.stopWatching();
		                mFileObserverPhone.stopWatching();
					setResult(RESULT_CANCELED);
				if(mSimpleCursorAdapter != null){
					Cursor cursor = mSimpleCursorAdapter.getCursor();
				if(cursor!= null){
					cursor.close();
				}
				 mSimpleCursorAdapter = null;
				}
					mListView.setAdapter(null);
					finish();
			}
	}

	@Override
	public void onPause() {
		DebugUtil.Logv(TAG, "onPause\t ");
		// Marks the screen hidden so that observer events from now on schedule a requery for
		// onResume.
		isShow = false;
		if (mSimpleCursorAdapter != null) {
			if (mPlayer != null) {
				mSimpleCursorAdapter.setUpdateAble(true);
                // The progress display is put into its paused state while hidden. onResume
                // restores the real player state.
                mProgressHelper.setState(PLAYER_STATE_PAUSE);
			} else {
				mSimpleCursorAdapter.setUpdateAble(false);
			}
		}
		// Any pending delete confirmation is discarded, so it is never reused after the screen
		// returns.
		removeDialog(DELETE_DIALOG);
		super.onPause();
		NearMeStatistics.onPause(this);
    }

    @Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		mFileObserverSD.stopWatching();
		mFileObserverPhone.stopWatching();
		// stopPlay runs before mNotificationManager is set to null, because removeNotification
		// inside it needs the manager to cancel the ongoing notification.
		stopPlay();
		mNotificationManager = null;
		unregisterReceiver();
		mOppoOptionMenuBar = null;
		if(mMultiSelect != null){
			mMultiSelect.recycle();
			mMultiSelect = null;
		}
		if(mSimpleCursorAdapter != null){
			Cursor cursor = mSimpleCursorAdapter.getCursor();
			if(cursor!= null){
				cursor.close();
			}
		mSimpleCursorAdapter = null;
		}
        if (mConnection != null) {
            // The binding made in onCreate is released here. The service itself was started
            // separately and is not stopped by this.
            unbindService(mConnection);
        }
        mListView.setAdapter(null);
        super.onDestroy();
	}
	@Override
	public void onStop() {
		DebugUtil.Logv(TAG, "onStop\t ");
		super.onStop();
	}


	public static void stopMusic(Context c, boolean pause) {
	}

	/**
	 * Works even when the player is already null. It releases the player, resets the position,
	 * sets HALTON, hides the player bar and resets the progress display. The normal menu is
	 * restored only in single mode, since multiple-choice mode has its own menu. Focus is
	 * abandoned and the notification removed in every case.
	 */
	private void stopPlay() {
        boolean isNeedUpdatePlayState = false;
		if (mPlayer != null) {
        isNeedUpdatePlayState = true;
        mPlayer.release();
        mCurrentPosition = 0;
        mPlayer = null;
		    findViewById(R.id.playerseekbar).setEnabled(false);
    	}
		mPlayerState = PLAYER_STATE_HALTON;
		findViewById(R.id.playerseekbar).setEnabled(false);
		mPlayerBar.setVisibility(View.GONE);
		if(mListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){
    			mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_normal_browse_file);
		}
                mProgressHelper.reset();
                mProgressHelper.setState(mPlayerState);
		if(mSimpleCursorAdapter != null){
        // The adapter may refresh when the screen is visible or when a player was actually
        // released. Even then, a running delete keeps it blocked. Otherwise updates stay blocked
        // while hidden.
        if (isShow || isNeedUpdatePlayState) {
        	mSimpleCursorAdapter.setUpdateAble(isDeletingFile ? false : true);
			if(isDeletingFile == false){
				mSimpleCursorAdapter.notifyDataSetChanged();
			}
		} else {
			mSimpleCursorAdapter.setUpdateAble(false);
		}
		}

		if(mAudioManager != null){
	        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        removeNotification();
	}

	/**
	 * Rebinds the progress helper to the seek bar, both time labels and the current player. The
	 * counter shows the one-based row index, so position 2 of 7 rows reads "3/7".
	 */
	private void findProgressText() {
            mProgressHelper.reset();
            mProgressHelper.setState(mPlayerState);
            mProgressHelper.rebind(
                    new SeekBarHelper.ProgressView((MySeekBar) findViewById(R.id.playerseekbar),
                            mCurrentProgressTime, mTotalTime), mPlayer);
		mCountShow.setText(mClickItemPosition  + 1 + "/"+mTotalcount);
	}

	/**
	 * Releases the failed player and drops the reference. startplay or stopPlay then deal with the
	 * null player on the next action.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.release();
		mPlayer = null;
		return false;
	}

    /**
     * Drops the reference and shows the player-error toast. The caller sets the state back to
     * HALTON.
     */
    private boolean mediaPlayerError() {
        mPlayer = null;
        runToast(R.string.player_error);
        return false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case MENU_ITEM_FILEINFOR:
				Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
				if(cursor != null){
      	  				 cursor.moveToPosition(getcurSelectPosition());
      	  				 String thePath = cursor.getString(CursorHelper.DATA_INDEX);
      	  				 if(thePath == null){
      	  				     if(cursor != null){
      	  				         cursor.close();
      	  				     }
      		  				break;
      		  			}
                      String filepath = null;
                      if (thePath.contains(SettingsAdapter.STORAGE_PHONE)) {
                          filepath = getString(R.string.phone)
                                  + thePath.substring(SettingsAdapter.STORAGE_PHONE.length());
                      } else if (thePath.contains(SettingsAdapter.STORAGE_SDCARD)) {
                          filepath = getString(R.string.sdcard)
                                  + thePath.substring(SettingsAdapter.STORAGE_SDCARD.length());
                      }else{
                              if(cursor != null){
                              	  cursor.close();
                              	  }
                              break;
                  }
            ((TextView) dialog.findViewById(R.id.details_file_name)).setText(RecorderUtil
                    .getFileName(thePath));

            ((TextView) dialog.findViewById(R.id.details_file_type)).setText(RecorderUtil
                    .getFileType(thePath));

			((TextView) dialog.findViewById(R.id.details_file_size))
            .setText(RecorderUtil.getFileSize_String(thePath));

			((TextView) dialog.findViewById(R.id.details_file_date))
            .setText(RecorderUtil.getFileDate_String(this, thePath));

					((TextView) dialog.findViewById(R.id.details_file_path)).setText(filepath);
					cursor.close();
			}
				break;
			case RENAME_DIALOG:
			  mOppoEditText.setText(full2Core(mRenameInputStr));
        mOppoEditText.setSelection(full2Core(mRenameInputStr).length());
			  mOppoEditText.addTextChangedListener(mTextWatcher);
				mOppoEditText.setTextColor(getResources().getColor(R.color.file_rename_text_color));
				break;
			case DELETE_DIALOG:
				if(isMultipleDelete){
					((AlertDialog)dialog).setMessage(getResources().getString(R.string.confirm_delete_message2));
				}else{
					if(Locale.getDefault().getLanguage().equals("th")){
		      	  	  ((AlertDialog)dialog).setMessage(getResources().getString(R.string.delete_one_file_message) + "\""
							    + delFileName );
      	  	 		}else{
						((AlertDialog)dialog).setMessage(getResources().getString(R.string.delete_one_file_message) + "\""
								+ delFileName +"\""+getResources().getString(R.string.delete_one_file_message_questionmark));
					}
				}
				break;
			case PROCESS_DIALOG:
				// The progress dialog cannot be cancelled. Its dismissal, triggered by
				// removeDialog at the end of a delete, is what ends the delete state, and the key
				// listener swallows the search key.
				mDeleProcessDlg = (OppoNoTitleProgressDialog) dialog;
				mDeleProcessDlg.setCancelable(false);
				mDeleProcessDlg.setOnDismissListener(mProcessDlgDismissListener);
				mDeleProcessDlg.setOnKeyListener(mDialogOnKeyListener);
        default:
            break;
        }
        // Remembered so that the mount receiver can dismiss whichever managed dialog was prepared
        // last.
        mDialog = dialog;
        super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs when the delete finishes. It clears the delete state, restarts both observers, lets the
	 * adapter refresh, and leaves multiple-choice mode with a recount.
	 */
	DialogInterface.OnDismissListener mProcessDlgDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			isDeletingFile = false;
			mFileObserverSD.startWatching();
			mFileObserverPhone.startWatching();
			if(mSimpleCursorAdapter != null){
				mSimpleCursorAdapter.setUpdateAble(true);
				if(isDeletingFile ==false){
					mSimpleCursorAdapter.notifyDataSetChanged();
				}
			}
			exitMultipleMode();
		}
	};

	/**
	 * In multiple-choice mode this switches to single mode, clears the checks, recounts and
	 * finishes the action mode. In single mode it only recounts, calling resetCountText when
	 * nothing is left so the empty layout appears.
	 */
	private void exitMultipleMode(){
		if(mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				changeToSingleModeShow();
				Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
				if(cursor != null){
					mListView.clearChoices();
					mTotalcount = cursor.getCount();
					resetCountText();
					cursor.close();
					Log.i(TAG,"cursor !=null ");
				}
			mListView.invalidateViews();
			mMultiSelect.finishActionMode();
		}else{
			Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
				if(cursor != null){
					mTotalcount = cursor.getCount();
					if(mTotalcount == 0){
						resetCountText();
					}
					cursor.close();
					Log.i(TAG,"cursor !=null ");
			}
		}
	}



	/**
	 * Sets every row from 0 to total - 1 to the given value, both in the checked array and through
	 * setItemChecked. It then recounts so the subtitle and menus match, and redraws unless a
	 * delete is running.
	 */
	private void markAll(Boolean MarkorNot) {
		Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
		if(cursor != null ){
			int total = cursor.getCount();
			for (int i =0;i<total;i++) {
				mListView.getCheckedItemPositions().put(i, MarkorNot);
				mListView.setItemChecked(i, MarkorNot);
			}
			updateMarkCounttext();
			if(mSimpleCursorAdapter != null){
				mSimpleCursorAdapter.setUpdateAble(isDeletingFile ? false :true);
				if(isDeletingFile == false){
					mSimpleCursorAdapter.notifyDataSetChanged();
				}
			}
			cursor.close();
		}
	}

	private void deleteItem() {
		Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
		if(cursor != null){
			// Pauses playback through the same-row toggle before the confirmation appears.
			if(getcurPlayState() == PLAYER_STATE_PLAYING){
				onItemClick(null,null,mClickItemPosition,0);
			}
			mRunnable = null;
			isMultipleDelete = false;
            // The multi-path branch is taken only in multiple-choice mode when the
            // checked-position array holds other than exactly one entry, where entries set to
            // false count too. Otherwise the single-row branch deletes the row at
            // getcurSelectPosition.
            if (mListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE
                    && (mListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE || mListView
                            .getCheckedItemPositions().size() != 1)) {
				SparseBooleanArray checked = mListView.getCheckedItemPositions();
				// Paths are collected now, while the positions still match the current query,
				// because the thread deletes rows and the positions shift.
				final ArrayList<String> delPaths = new ArrayList<String>();
				for (int i=0; i<checked.size(); i++) {
					if (!checked.valueAt(i)) {
						continue; // unchecked since
					}
					int pos = checked.keyAt(i);
					cursor.moveToPosition(pos);
					delPaths.add(cursor.getString(CursorHelper.DATA_INDEX));
				}
				if (cursor != null) {
					cursor.close();
				}
				isMultipleDelete = true;
                mRunnable = new Runnable() {
                    @Override
                        public void run() {
                            for (String path : delPaths) {
                                deleteCurrentCursor(path, true);
                            }
                            removeDialog(PROCESS_DIALOG);
                            // delete finished, clear all checked items
						runOnUiThread(new Runnable() {
							public void run() {
								mListView.clearChoices();
							}
						});
					}
				};
			} else {
				cursor.moveToPosition(getcurSelectPosition());
        		isMultipleDelete = false;
        		// The name is kept for the confirmation message built in showDeleteDialog and
        		// onPrepareDialog.
        		delFileName = cursor.getString(CursorHelper.DISPLAY_NAME_INDEX);
        		final String path = cursor.getString(CursorHelper.DATA_INDEX);
        		if (cursor != null) {
        			cursor.close();
				}
        		mRunnable = new Runnable() {
        			public void run() {
        				deleteCurrentCursor(path,false);
                            removeDialog(PROCESS_DIALOG);
				}
			};
        	}
        	// The confirmation's OK handler runs whichever runnable was just built.
        	if (mRunnable != null) {
        		showDialog(DELETE_DIALOG);
        	}
		}
	}

	/**
	 * Removes the media row matched by path, then the file. Returns true only for a single delete
	 * of a file that existed and was removed. The runnables here ignore the result.
	 */
	private boolean deleteCurrentCursor(String path, boolean multiple) {
		File file = new File(path);
		getContentResolver().delete(AUDIO_BASE_URI, Media.DATA + "=?",
				new String[] { path });
		return file.exists() && file.delete() && multiple == false;
	}

	public int getcurSelectPosition() {
        int position = 0;
		if(mListView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE){
			position = mClickItemPosition;
		}else{
			SparseBooleanArray checked = mListView.getCheckedItemPositions();
			int count = 0;
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					count++;
					// For example, checked {3: true} gives 3, while {1: true, 4: true} gives 0,
					// because the second match resets it.
					position = count == 1 ? checked.keyAt(i) : 0; // only a single checked row is selected
				}
			}
		}
		return position;
	}

	public int getcurPlayState(){
		return mPlayerState;
	}

	public void updateLayout(boolean empty){
		View normalView = findViewById(R.id.normal_layout);
		View emptyView = findViewById(R.id.empty_layout);
		// Returns early when the layout already matches the request, so the empty-state animation
		// is not restarted on repeated calls.
		if(normalView != null && emptyView != null ){
			if ((empty && (normalView.getVisibility() == View.GONE))
				|| (!empty && (normalView.getVisibility() == View.VISIBLE))) {
				return;
			}
			if (empty) {
				normalView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				mEmptyBottle.useDeepColorStyle(false);
                mEmptyBottle.startAnim();
			} else {
				normalView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	public boolean canBeAppend(String path){

		return true;
	}

	private void showRenameDialog() {
		// layout, view id and strings below come from the framework resources
		View view = LayoutInflater.from(this).inflate(
				201916416, null);
		// The edit text starts with the core name and the cursor at its end. The watcher filters
		// what the user types.
		mOppoEditText = (OppoEditText) view.findViewById(201457664);
		mOppoEditText.setText(full2Core(mRenameInputStr));
        mOppoEditText.setSelection(full2Core(mRenameInputStr).length());
		mOppoEditText.addTextChangedListener(mTextWatcher);
		mOppoEditText
				.setTextColor(getResources().getColor(R.color.file_rename_text_color));

		/* no dismiss alert dialog start */
		final FileAlertDialog renameDialog = new FileAlertDialog(this);
		mFileAlertDialog = renameDialog;
		renameDialog
				.setTitle(getResources().getString(201588736));
		renameDialog.setView(view);
		renameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getResources().getString(201588737),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The positive handler only runs while canHandled() is true, and it clears
						// that flag first, so repeated taps during one attempt are ignored. A
						// blank name or a failed rename sets the flag back and calls
						// setCanDismissed(false), keeping the dialog open for another try.
						if (renameDialog.canHandled()) {
							renameDialog.setCanHandled(false);
							mRenameOutputStr = core2Full(mOppoEditText
									.getText().toString(), mRenameInputStr);
			
							// The empty check uses the trimmed text, so a name of only spaces is
							// rejected. The output path was already built from the untrimmed text.
							String name = mOppoEditText.getText().toString()
									.trim();
							if (name == null)
								name = "";
							if (name.length() == 0) {
                                runToast(R.string.error_none_filename);
								renameDialog.setCanHandled(true);
								renameDialog.setCanDismissed(false);
							} else {
								boolean canRename = !new File(mRenameOutputStr)
										.exists();
								boolean isOldFileExist = new File(
										mRenameInputStr).exists();
								if (isOldFileExist == false) {
                                    runToast(R.string.record_file_not_exist);
								} else {

									if (canRename == true) {
										canRename &= new File(mRenameInputStr)
												.renameTo(new File(
														mRenameOutputStr));
									}

									// Renaming to the same name leaves canRename false, because
									// the target exists, but the paths compare equal. This takes
									// the success branch and rewrites the row unchanged.
									if (canRename == false
											&& mRenameInputStr
													.compareTo(mRenameOutputStr) != 0) {
                                        runToast(R.string.error_title);
										renameDialog.setCanHandled(true);
										renameDialog.setCanDismissed(false);
									} else {
										updateDB();
										exitMultipleMode();
										renameDialog.setCanDismissed(true);
									}
								}
							}
						}
					}
				});

		renameDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(201588738),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel only allows the dialog to close and changes nothing.
						renameDialog.setCanDismissed(true);
					}
				});
		renameDialog.setCanHandled(true);
		renameDialog.show();
		/* no dismiss alert dialog end */
	}

	/**
	 * Strips the folder and the last extension, so "/a/b/rec.mp3" gives "rec". The file name must
	 * contain a dot, or substring receives -1 and throws.
	 */
	private String full2Core(String fullName) {
		String fileName = new File(fullName).getName();
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}


	/**
	 * Rewrites the media row of the old path. The title is the new core name, and the display name
	 * adds the last four characters of the new path, so "/x/new.amr" gives the title "new" and the
	 * display name "new.amr".
	 */
	private void updateDB() {
		String title = full2Core(mRenameOutputStr);
		String displayName = title
				+ mRenameOutputStr.substring(mRenameOutputStr.length() - 4,
						mRenameOutputStr.length());

		ContentValues cv = new ContentValues();
		cv.put(Media.DATA, mRenameOutputStr);
		cv.put(Media.TITLE, title);
		cv.put(Media.DISPLAY_NAME, displayName);
		getContentResolver().update(
				AUDIO_BASE_URI,
				cv,
				Media.DATA + "=?",
				new String[] { mRenameInputStr });
	}

	/**
	 * Returns null when the query is null, the selected path is null, or the path lies outside
	 * both storage roots. The field values are filled later by onPrepareDialog.
	 */
	private Dialog showInformationDialog() {
		String filepath = null;
        AlertDialog dialog = null;
		Cursor cursor = CursorHelper.queryAudioFiles(getApplicationContext());
		if(cursor != null){
			cursor.moveToPosition(getcurSelectPosition());
			String thePath = cursor.getString(CursorHelper.DATA_INDEX);
			if(thePath == null){
		  cursor.close();
          return dialog;
			}
          if (thePath.contains(SettingsAdapter.STORAGE_PHONE)) {
              filepath = getString(R.string.phone)
                      + thePath.substring(SettingsAdapter.STORAGE_PHONE.length());
          } else if (thePath.contains(SettingsAdapter.STORAGE_SDCARD)) {
			filepath = getString(R.string.sdcard)
						+ thePath.substring(SettingsAdapter.STORAGE_SDCARD.length());
		}else{
			  			  if(cursor != null){
			  			  	cursor.close();
			  			  	}
			  		  return dialog;
		  }
		}else{
			return dialog;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fileinfor);
		builder.setPositiveButton(R.string.ok, null);
		View view = LayoutInflater.from(this).inflate(R.layout.detailsview, null);
		builder.setView(view);
		cursor.close();
        dialog = builder.create();
		return dialog;
	}

	/**
	 * Rebuilds a full path in the old file's folder with the old file's last four characters. For
	 * example, core "new" with "/x/old.mp3" gives "/x/new.mp3".
	 */
	private String core2Full(String coreName, String fullName) {
		File theFile = new File(fullName);
		return theFile.getParent()
				+ File.separator
				+ coreName
				+ fullName.substring(fullName.length() - 4,
						fullName.length());
	}

	/**
	 * Flips the touched row's checked state, then recounts so the subtitle and menu follow.
	 */
	public void onItemTouch(int position, View view) {
		if (mListView.getCheckedItemPositions().get(position)) {
      mListView.setItemChecked(position, false);
    } else {
      mListView.setItemChecked(position, true);
    }
    updateMarkCounttext();
    mSimpleCursorAdapter.notifyDataSetChanged();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		// Runs after every edit, including the deletions it makes itself. A forbidden character or
		// a matching surrogate pair removes the inserted span. For example, typing "?" at index 3
		// with before 0 and count 1 deletes 3..4. A text longer than 47 loses its newly added
		// tail. A dot at index 0 is removed.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String text = s.toString();

			mOppoEditText.setTextColor(getResources().getColor(R.color.file_rename_text_change_color));

			if (text.contains("?") || text.contains("/") || text.contains("\\")
					|| text.contains(":") || text.contains("*") || text.contains("<")
					|| text.contains(">") || text.contains("\"") || text.contains("|")
					|| judgeStringHasEmoji(text)) {

				if (count - before > 0 ){
					mOppoEditText.getText().delete(start+before, start + count);
				}else if((count - before) == 0){
					mOppoEditText.getText().delete(start ,start + count);
				}

                runToast(R.string.error_strange_filename);

            } else if (text.length() > MAX_RENAME_FILELEN) {
				if (count - before > 0 ){
					mOppoEditText.getText().delete(start+before, start + count);
				}
                runToast(R.string.namelength_outofrange);

			} else if (text.indexOf(".") == 0) {
				mOppoEditText.getText().delete(0, 1);
                runToast(R.string.error_has_dot_at_first);
			}
		}

	};

	/**
	 * Asks for transient focus on the music stream. mAudioFocusListener then pauses on any loss
	 * and resumes on gain.
	 */
	private void requestAudioFocusInRecorder() {
	if(mAudioManager != null){
		mAudioManager.requestAudioFocus(mAudioFocusListener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
    }
  /**
   * A single Toast is reused, so each new message replaces the visible one rather than queuing
   * behind it. The message is read when the runnable runs.
   */
  private Runnable mToastRunnable =  new Runnable(){
      @Override
      public void run() {
        if(mToast == null){
          mToast = Toast.makeText(mContext,mToastMsg, Toast.LENGTH_SHORT);
        }
        mToast.setText(mToastMsg);
        mToast.show();
      }
  };
  private void runToast(int resId){
    mToastMsg = getApplicationContext().getString(resId);
    // Removing the pending post first means that several calls in a row show only the last
    // message.
    mMainHandler.removeCallbacks(mToastRunnable);
    mMainHandler.post(mToastRunnable);
  }
      private BroadcastReceiver mountEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
        	DebugUtil.Logv(TAG, "onReceive\t action=" + action);
			// On eject or mount, dialog actions are blocked, playback stops, the list is rebuilt,
			// and the last prepared dialog is dismissed. The scanner-finished action re-enables
			// dialog actions and rebuilds the list once more.
			if (action.equals(Intent.ACTION_MEDIA_EJECT)
					|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				mNoActionInTheDialog = true;
				stopPlay();
				reQueryCursor();
				if(mDialog != null){
					if(mDialog.isShowing()){
						mDialog.dismiss();
					}
				}
			}
			if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
			  mNoActionInTheDialog = false;
			    reQueryCursor();
			    changeToSingleModeShow();
			}
		}
	};

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
        public void onReceive(Context context, Intent intent) {

                    // A START_RECORDER broadcast closes this screen with the full teardown,
                    // including a stop of any playback.
                    unregisterReceiver();
                    stopPlay();
                    BrowseFile.this.setResult(RESULT_CANCELED);
                    if (mSimpleCursorAdapter != null) {
                        Cursor cursor = mSimpleCursorAdapter.getCursor();
                        if (cursor != null) {
                            cursor.close();
                        }
                        mSimpleCursorAdapter = null;
                    }
                    mListView.setAdapter(null);
                    finish();
        }
  };
	private OppoEditText mOppoEditText;
	private Toast mToast;
    private SeekBarHelper mProgressHelper;
	private MediaPlayer mPlayer;
	private OppoNoTitleProgressDialog mDeleProcessDlg;
	private String mRenameOutputStr;
	private String mRenameInputStr;
    private AudioManager mAudioManager;
    private FileObserver mFileObserverPhone;
    private FileObserver mFileObserverSD;
    /**
     * Path of the file last loaded by startplay. onFileObserver clears it when that file is
     * deleted, which makes onResume call stopPlay.
     */
    public static String mCurrentPlayFilePath = null;
	private String mToastMsg;

    private DialogInterface.OnKeyListener mDialogOnKeyListener = new DialogInterface.OnKeyListener() {
            @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Swallows the search key while the progress dialog is up. All other keys keep their
            // normal handling.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else {
                return false;
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            DebugUtil.Logi(TAG, "onServiceConnected");
            mRecorderService = IRecorderService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            mRecorderService = null;
            // Losing the service connection closes the screen.
            finish();
        }
    };
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "focusChange" + focusChange);
            // Any kind of focus loss pauses a playing player and updates the notification and the
            // progress display. A later gain resumes any player left in PAUSE, because only the
            // state is checked. The rows are redrawn in both cases.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					DebugUtil.Logi(TAG, "audiofocus changed pause to play!");
					if (mPlayerState == PLAYER_STATE_PLAYING && mPlayer != null) {
                        mPlayer.pause();
                        mPlayerState = PLAYER_STATE_PAUSE;
						showNotification();
                        mProgressHelper.setState(mPlayerState);
					}
                    mSimpleCursorAdapter.notifyDataSetChanged();
					break;
                case AudioManager.AUDIOFOCUS_GAIN:
					DebugUtil.Logi(TAG, "audiofocus return continue to play!");
					if (mPlayerState == PLAYER_STATE_PAUSE && mPlayer != null) {
                        mPlayer.start();
                        mPlayerState = PLAYER_STATE_PLAYING;
						showNotification();
                        mProgressHelper.setState(mPlayerState);
					}
					mSimpleCursorAdapter.notifyDataSetChanged();
					break;
            }
        }
    };
	
}
