/*
 * Drives a recording service from the screen: onCreate starts and binds the service, and it
 * registers a receiver for the broadcasts that service sends. Once the service is connected, the
 * menu bar's list and record items call start, pause, resume and stop on it.
 * updateOptionMenuBarAndTime is the single place that maps a service state to the screen: icons,
 * title, status, timer, VU meter and polling. While recording, a handler runnable polls the
 * service every 300 ms. In result mode (GET_CONTENT or RECORD_SOUND), stopping passes the
 * recording URI back through stopHook and finishes the activity.
 */
package oppo.multimedia.soundrecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oppo.statistics.NearMeStatistics;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

public class RecorderActivity extends Activity implements View.OnCreateContextMenuListener
{
	private static final String TAG = "RecorderActivity";
	
	/**
	 * Polling interval in milliseconds for mUpdateRunnable while the service reports RECORDING.
	 */
	private static final long REC_PROCESS_UPDATE_DURATION = 300;
	
	/**
	 * Smallest nonzero MAX_SIZE extra accepted in result mode; a value of 1 to 1999 is refused
	 * with a toast before recording starts.
	 */
	private static final int MIN_SIZE_LIMIT = 2000;
	
	/**
	 * Passed as the limit, with the enable flag false, to setMaxSizeLimit before each normal
	 * (non-result) recording starts.
	 */
	private static final long mLimitBytes = 4089446400l;
	
	public static final int RESULT_ENABLE = 1;
	

	
	/**
	 * Chooses the alternative menu, disables browsing when idle, and makes a stop return a result
	 * and finish. stopHook clears it, so a result is returned at most once.
	 */
	private boolean isNeedResult = false;

	
	private TextView mTimerTextView;
	private TextView mTitle;
	private TextView mRecordStatusView;
	
	private VUMeter mVUMeter;
	private ImageView mMiddleImage;

	private OppoOptionMenuBar mOppoOptionMenuBar;
	
	private IRecorderService mRecorderService;
	
	
	/**
	 * Static, so it is shared by every instance of this activity; holds the time of the last menu
	 * click that isNotQuickClick accepted.
	 */
	private static long mLastClick = SystemClock.elapsedRealtime();
	
	/**
	 * Splits milliseconds into hours, minutes and seconds; e.g. 3725000 gives 3725000/3600000=1,
	 * 3725000/60000%60=2, 3725000/1000%60=5, shown as "01:02:05". Hours are not wrapped, so 100
	 * hours shows as "100:00:00".
	 */
	private void setRecorderProgress(long lasted){
		
		mTimerTextView.setText(String.format("%02d:%02d:%02d", lasted/3600000, lasted/60000%60, lasted/1000%60)); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DebugUtil.Logi(TAG, "onCreate");
		
		// The caller expects a recorded clip back only for these two actions. The flag must be set
		// before initView, because initOptionMenuBar reads it.
		if (Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) ||
			MediaStore.Audio.Media.RECORD_SOUND_ACTION.equals(getIntent().getAction()))
			isNeedResult = true;
		else
			isNeedResult = false;
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.new_recorder_ui);
		initView();
		
		// A started service keeps running after unbindService in onDestroy, so recording can
		// outlive this screen.
		startService(new Intent(RecorderActivity.this, RecorderService.class));
		
		// Binding completes asynchronously, so mRecorderService stays null until
		// onServiceConnected; every use below checks for null.
		bindService(new Intent(this, RecorderService.class), mConnection, Context.BIND_IMPORTANT);
		
		
		_registerReceiver();
		
}

	
	


	
	private Handler mTimerHandler = new Handler();
	/**
	 * Reposts itself while the service is RECORDING and refreshes the timer each time. On any
	 * other state it stops polling and the meter, then redraws for that state.
	 * updateOptionMenuBarAndTime(RECORDING, ...) starts it.
	 */
	private Runnable mUpdateRunnable = new Runnable() {

		public void run() {
			try {
				if (mRecorderService != null) {
					
					if (mRecorderService.getState() == RecorderService.RECORDING) {
						mTimerHandler.postDelayed(mUpdateRunnable, REC_PROCESS_UPDATE_DURATION);
					} else {

						mTimerHandler.removeCallbacks(mUpdateRunnable);
						mVUMeter.setIsNeedUpdate(false);
						updateOptionMenuBarAndTime(mRecorderService.getState(), mRecorderService.getTime());
					}
					setRecorderProgress(mRecorderService.getTime());
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	};
	

	private ServiceConnection mConnection = new ServiceConnection() {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			DebugUtil.Logi(TAG, "onServiceConnected");
			
			
			mRecorderService = IRecorderService.Stub.asInterface(service);

			try {
				if (mRecorderService != null) {
					///if need result, stop normal recording
					if (isNeedResult) {
						// Result mode starts from a fresh session: a recording that is running or
						// paused is stopped first, so only the new file can be returned.
						int state = mRecorderService.getState();
                    	
                    	// If recording is in progress, stop it.
    					if ( state != RecorderService.HALT_ON)
    					{
    						mRecorderService.stop();
    					}
					
						

						// Both branches enable the limit; a missing or zero MAX_SIZE extra passes
						// 0.
						long fileLengthLimit = getIntent().getLongExtra("MAX_SIZE", 0);
						
						if(fileLengthLimit != 0){
							mRecorderService.setMaxSizeLimit(true, fileLengthLimit);
						}
						else
						{
						    mRecorderService.setMaxSizeLimit(true, 0);
						}
					}	
					
					// A launch with fromGesture set starts recording at once, but only when the
					// service is idle; a session already under way is left as it is.
					if (getIntent().getBooleanExtra("fromGesture", false) && mRecorderService.getState() == RecorderService.HALT_ON)
					{
						try {
							DebugUtil.Logi(TAG, "fromGesture...");
							mRecorderService.start();
							
						} catch (RemoteException e) {
							e.printStackTrace();
						} 
					}
						

					// The activity may attach to a service that is already recording or paused, so
					// the screen is synced to the real state here.
					updateOptionMenuBarAndTime(mRecorderService.getState(), mRecorderService.getTime());
					
					
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		
		// Stops polling and the meter, drops the dead reference so null checks skip the service,
		// and closes the screen.
		public void onServiceDisconnected(ComponentName className) {
			DebugUtil.Logv(TAG, "onServiceDisconnected	 ");
			
			if(mVUMeter!=null){
				mVUMeter.setIsNeedUpdate(false);
			}
			
			mTimerHandler.removeCallbacks(mUpdateRunnable);	
			
			mRecorderService = null;
			
			finish();
		}
	};


	
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Before the bind completes, any broadcast just resets the screen to idle.
			if (mRecorderService == null){
				updateOptionMenuBarAndTime(RecorderService.HALT_ON, 0);	
				return;
            }		

			
			String action = intent.getAction();
			DebugUtil.Logv(TAG, "onReceive	 intent.getAction=" + action);
			
			try {
				
				if (mRecorderService != null) {
					// Both stop actions end the session through stopNoSound and hand its URI to
					// stopHook. Every other registered action only redraws from the service's
					// current state.
					if (RecorderService.STOP_RECORDER_NORMAL.equals(action) ||
						RecorderService.STOP_RECORDER_ABNORMAL.equals(action)	
						) {
						String uri = mRecorderService.stopNoSound();
						stopHook(uri);	
						updateOptionMenuBarAndTime(RecorderService.HALT_ON, 0);			
					} else {
						
						updateOptionMenuBarAndTime(mRecorderService.getState(), mRecorderService.getTime());
					}
				}
			}catch(RemoteException ex){
				ex.printStackTrace();
			}
		}
		
	};
	
	/**
	 * Does nothing outside result mode. Otherwise it clears the size limit, then returns RESULT_OK
	 * with the URI as data, or RESULT_CANCELED when uri is null. Callers are the receiver, the
	 * back key and the stop thread.
	 */
	public void stopHook(String uri){
		
		if (isNeedResult)	{
			DebugUtil.Logv(TAG, "stopHook	 =" + uri);
			
			try {
				if(mRecorderService != null){
					mRecorderService.setMaxSizeLimit(false, 0);
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
				
			
			if(uri!=null){
				setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
			}
			else
				setResult(Activity.RESULT_CANCELED);
			
			isNeedResult = false;
			
			
			
			finish();
			

		}
	}
	
	@Override 
	public void onDestroy(){
		
		DebugUtil.Logi(TAG, "onDestroy");
		
		// Still in result mode here means no result was returned, so the size limit set on
		// connection is cleared before unbinding.
		if (isNeedResult && mRecorderService !=null) {
			try {
				mRecorderService.setMaxSizeLimit(false, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
		}

		unbindService(mConnection);	
		

		
		if (mReceiver != null) {
			// Nulling the field after unregistering lets the null check skip a second unregister.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		super.onDestroy();
	}
	
	
	@Override 
	public void onPause(){
		
		// Nothing is drawn while paused, so the meter and polling stop here; onResume restarts
		// them through updateOptionMenuBarAndTime if the service is recording.
		mVUMeter.setIsNeedUpdate(false);
		mTimerHandler.removeCallbacks(mUpdateRunnable);
		
		
		super.onPause();
		
		NearMeStatistics.onPause(this);
	}
	
	@Override 
	public void onResume(){
		try {
			if (mRecorderService != null)
				updateOptionMenuBarAndTime(mRecorderService.getState(), mRecorderService.getTime());
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		super.onResume();
		
		NearMeStatistics.onResume(this);
	}
	


	
	private boolean onOppoOptionsMenuItemSelected(OppoMenuItem item) {
		// Clicks within 300 ms of the last accepted one are ignored; the method returns true
		// either way.
		if (isNotQuickClick())
		{
		switch (item.getItemId()) {
		case R.id.item_plan:
			startActivity(new Intent(this, TimingSetting.class));
			break;
		case R.id.item_set_recorder:
			Intent intent = new Intent(this, SetRecorder.class);
			
			try {
				// Settings still open during a session; the toast only warns that changes apply to
				// the next recording.
				if (mRecorderService != null && mRecorderService.getState() != RecorderService.HALT_ON)
					Toast.makeText(this, getString(R.string.setting_prevent_for_next_recording), Toast.LENGTH_SHORT).show();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			
			startActivity(intent);
			break;
		case R.id.item_list:
			try {
				if (mRecorderService != null){
					// The list item doubles as stop: when idle it opens the file browser, and when
					// recording or paused it stops the session.
					switch(mRecorderService.getState()){
					case RecorderService.HALT_ON:
						
						DebugUtil.Logv(TAG, "onClick BrowseFile	 ");
						startActivity(new Intent("android.intent.action.BROWSE_FILE"));
						break;
					
					case RecorderService.PAUSED:
				    case RecorderService.RECORDING:
				    	
				    	DebugUtil.Logv(TAG, "onClick stop	 ");
				    	
				    	// Stop runs on a separate thread using a captured service reference, and
				    	// its URI goes to stopHook. The screen is set to idle right away, without
				    	// waiting for that thread.
				    	final IRecorderService service = mRecorderService;
				    	Thread threadstop = new Thread(){
				    		@Override 
				    		public void run(){
				    			
				    			try {
				    				
				    				stopHook(service.stop());

								} catch (RemoteException e) {
									e.printStackTrace();
								}
				    		}
				    	};
				    	
				    	threadstop.start();
				    	
				    	updateOptionMenuBarAndTime(RecorderService.HALT_ON, 0);
				    	break;
				    	
					}
				}
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			break;
		case R.id.item_record:
		
			try {
				if (mRecorderService != null){
					long fileSizeLimit = 0;
					
					
						switch(mRecorderService.getState()){
						case RecorderService.HALT_ON:
							
							fileSizeLimit = getIntent().getLongExtra("MAX_SIZE", 0);
							
							// A full disk or a too-small limit breaks out of the switch before the
							// redraw, so the screen stays idle.
							if (mRecorderService.IsDiskFull()) {
						    	Toast.makeText(RecorderActivity.this, R.string.disk_full , Toast.LENGTH_SHORT).show();
								break;
							}
							else if(isNeedResult && fileSizeLimit >0 && fileSizeLimit < MIN_SIZE_LIMIT){
								Toast.makeText(RecorderActivity.this, R.string.limit_too_min, Toast.LENGTH_SHORT).show();
								break;
							}
							else
							{
								DebugUtil.Logv(TAG, "onClick start	 ");
								
								
								// In result mode the limit set in onServiceConnected is kept.
								if (!isNeedResult){
									
									mRecorderService.setMaxSizeLimit(false, mLimitBytes);
									
								}

								mRecorderService.start();
								
							}
							// The screen shows RECORDING with time 0 at once; polling then reads
							// the real time from the service.
							updateOptionMenuBarAndTime(RecorderService.RECORDING, 0);			
							break;
						
						// The record item toggles: recording pauses and paused resumes, and each
						// redraws with the service's current time.
						case RecorderService.RECORDING:
							
							DebugUtil.Logv(TAG, "onClick pause	 ");
							
							mRecorderService.pause();
							
							

							updateOptionMenuBarAndTime(RecorderService.PAUSED, mRecorderService.getTime());
							
							break;
						
						case RecorderService.PAUSED:
							
							DebugUtil.Logv(TAG, "onClick resume	 ");
							
							mRecorderService.resume();
							

							
							updateOptionMenuBarAndTime(RecorderService.RECORDING, mRecorderService.getTime());				
							break;	
						}
					
						
					}

			} catch (RemoteException e1) {
				e1.printStackTrace();
			}

			break;
		default:
			break;
		}
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	/**
	 * E.g. last accepted at 1000 ms: a click at 1250 is rejected (250 < 300) and mLastClick is
	 * unchanged, so a click at 1310 is accepted (310 >= 300).
	 */
	private static boolean isNotQuickClick() {
	     // reject the continuous click event
	     long thisClick = SystemClock.elapsedRealtime();
	     boolean IsClick;
	     if (thisClick - mLastClick < 300) {
	    	 IsClick=false;
	     }else { 
	    	 mLastClick = thisClick;
	    	 IsClick=true;
	     }
	    return IsClick;
	}
	
	private void _registerReceiver(){
		DebugUtil.Logi(TAG,"registerReceiver called");

    	IntentFilter aIntentFilter =new IntentFilter();
    	
    	aIntentFilter.addAction(RecorderService.STOP_RECORDER_NORMAL);
    	aIntentFilter.addAction(RecorderService.STOP_RECORDER_ABNORMAL);
    	aIntentFilter.addAction(RecorderService.START_RECORDER);
    	aIntentFilter.addAction(RecorderService.PLAN_UNEXPECTED_FINISH);
		// Besides the service's four actions, two widget action strings are registered; they reach
		// the redraw branch of mReceiver.
		aIntentFilter.addAction("oppo.multimedia.soundrecorder.forwidget.resume");
		aIntentFilter.addAction("oppo.multimedia.soundrecorder.forwidget.stop");
    	
    	registerReceiver(mReceiver,aIntentFilter);
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Runs initView again on the current content view, which looks up the views again and
		// reapplies the menu bar setup and listeners.
		initView();
		
		super.onConfigurationChanged(newConfig);
	}
	
	private void initView(){
		// Must run after setContentView, because every view here is found in that layout.
		mOppoOptionMenuBar = (OppoOptionMenuBar)findViewById(R.id.oppo_option_menu_bar);
		
		mOppoOptionMenuBar.setMajorMenuItemBackground(null);
		mOppoOptionMenuBar.setBackground(getResources().getDrawable(R.drawable.bg_bottom));
		
		
		// Set the listener that is called when a menu item is selected
		mOppoOptionMenuBar.setOnOptionsItemSelectedListener(new OppoOptionMenuBar.OnOptionsItemSelectedListener(){
			public boolean onOptionsItemSelected(OppoMenuItem item)
			{
				return onOppoOptionsMenuItemSelected(item);
			}	

		});
	    

		// Load menu XML resource into View
		initOptionMenuBar();
		mOppoOptionMenuBar.disableItemMoreAnimation();
		mOppoOptionMenuBar.setMajorOperationCount(2);
		mOppoOptionMenuBar.setMajorOperationMenuBarHeight(getResources().getDimensionPixelSize(R.dimen.option_menubar_height));
		mOppoOptionMenuBar.setItemMoreIcon(getResources().getDrawable(R.drawable.button_more));

		((ViewGroup)mOppoOptionMenuBar.getMajorOperationsGroup()).getChildAt(0).setSoundEffectsEnabled(false);
		((ViewGroup)mOppoOptionMenuBar.getMajorOperationsGroup()).getChildAt(1).setSoundEffectsEnabled(false);
		
	
		mTimerTextView = (TextView) findViewById(R.id.timerView);
		mTitle =(TextView) findViewById(R.id.title);
		mRecordStatusView = (TextView) findViewById(R.id.record_status);
		
		mVUMeter = (VUMeter) findViewById(R.id.vumeter);
		mMiddleImage = (ImageView) findViewById(R.id.middle_image);
		
		
		// The meter reads 0 while unbound or when the remote call fails.
		mVUMeter.setMaxAmplitudeSource(new VUMeter.MaxAmplitudeSource(){

			public int getMaxAmplitude() {
				int max = 0;
				try {
					if (mRecorderService != null)
						max = mRecorderService.getMaxAmplitude();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				return max;
			}
			
		});
		
	}
	
	private void initOptionMenuBar(){
		// Result mode loads a different menu resource from normal mode.
		if (isNeedResult)
			mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_no_plan_main);
		else
			mOppoOptionMenuBar.setMenuItems(R.menu.option_menu_main);
	}
	

	/**
	 * A state that matches no case changes nothing except invalidating the menu bar.
	 */
	private void updateOptionMenuBarAndTime(int state, long time) {
		Resources res = getResources();
		
		switch (state) {
		
		case RecorderService.HALT_ON:
			// In result mode the idle list item shows the stop icon but is disabled, so browsing
			// is not offered.
			if (isNeedResult) {
				mOppoOptionMenuBar.setMenuItemIcon(R.id.item_list,
						res.getDrawable(R.drawable.button_stop));
				mOppoOptionMenuBar.setMenuItemEnabled(R.id.item_list, false);
			} else {
				mOppoOptionMenuBar.setMenuItemIcon(R.id.item_list,
						res.getDrawable(R.drawable.button_list));
				mOppoOptionMenuBar.setMenuItemEnabled(R.id.item_list, true);
			}

			mOppoOptionMenuBar.setMenuItemIcon(R.id.item_record,
					res.getDrawable(R.drawable.button_record));

			// set time to 0
			setRecorderProgress(0);
			mTitle.setText(R.string.record_ready);
			mRecordStatusView.setVisibility(View.GONE);
			
			// Idle ends polling and clears the meter.
			mTimerHandler.removeCallbacks(mUpdateRunnable);
			mVUMeter.clear();
			mVUMeter.setIsNeedUpdate(false);
			
			mMiddleImage.setImageDrawable(getResources().getDrawable(R.drawable.middle_image));
			
			break;
		case RecorderService.RECORDING:
			
			mOppoOptionMenuBar.setMenuItemIcon(R.id.item_list, res
						.getDrawable(R.drawable.button_stop));
				mOppoOptionMenuBar.setMenuItemIcon(R.id.item_record, res
						.getDrawable(R.drawable.button_pause));
				mOppoOptionMenuBar.setMenuItemEnabled(R.id.item_list, true);

				
			setRecorderProgress(time);
			mTitle.setText(getRecordName());
			mRecordStatusView.setText(getString(R.string.recording));
			mRecordStatusView.setVisibility(View.VISIBLE);
			
			
			// Removing before posting keeps at most one pending update, so repeated calls do not
			// stack polls.
			mTimerHandler.removeCallbacks(mUpdateRunnable);
			mTimerHandler.postDelayed(mUpdateRunnable, REC_PROCESS_UPDATE_DURATION); 
			
			mVUMeter.setIsNeedUpdate(true);
			
			mMiddleImage.setImageDrawable(getResources().getDrawable(R.drawable.middle_image_record));
			
			break;
		case RecorderService.PAUSED:
			
			
			mOppoOptionMenuBar.setMenuItemIcon(R.id.item_list, res
						.getDrawable(R.drawable.button_stop));
				mOppoOptionMenuBar.setMenuItemIcon(R.id.item_record, res
						.getDrawable(R.drawable.button_record));
				mOppoOptionMenuBar.setMenuItemEnabled(R.id.item_list, true);
				
				
		
			setRecorderProgress(time);	
			mTitle.setText(getRecordName());
			mRecordStatusView.setText(getString(R.string.record_pause));
			mRecordStatusView.setVisibility(View.VISIBLE);
			
			mTimerHandler.removeCallbacks(mUpdateRunnable);
			
			
			
			mVUMeter.setIsNeedUpdate(false);
			
			mMiddleImage.setImageDrawable(getResources().getDrawable(R.drawable.middle_image));
			
			break;
		}

		mOppoOptionMenuBar.invalidateOptionMenuBar();

	}
	
	/**
	 * Returns an empty string when unbound, when the service gives null, or when the call fails.
	 */
	private String getRecordName(){
		
		String recordName = "";
		
		if (mRecorderService != null){
			try {
				 recordName = mRecorderService.getRecordName();
				 
				 if (recordName == null) {
					 recordName = "";
				 }
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
			
		return recordName;
	}
	
	
	/**
	 * Set on key down so that onKeyUp acts only on keys whose down event this activity also
	 * received; any other up event is consumed.
	 */
	private boolean isMyKeyMessage = false;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		isMyKeyMessage = true;
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (!isMyKeyMessage) {
			
		} else {

			isMyKeyMessage = false;

			if (isNeedResult) {
				// In result mode, back stops an active session and returns its URI, or cancels
				// when idle, and is consumed. If unbound, only the screen is reset; a remote
				// failure falls through to super.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					try {
						if (mRecorderService != null) {
							int state = mRecorderService.getState();

							if (state != RecorderService.HALT_ON) {
								stopHook(mRecorderService.stop());
							} else {
								stopHook(null);
							}
						}

						updateOptionMenuBarAndTime(RecorderService.HALT_ON, 0);
						return true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

			}

			return super.onKeyUp(keyCode, event);
		}
		
		return true;
	}
}
