/*
 * Settings screen built from a preference XML resource. onResume registers a shared-preference
 * listener that rewrites each changed preference's summary, hides the storage list when neither
 * storage kind is supported, and attaches a length filter and a text watcher to the prefix editor
 * that remove forbidden characters as they are typed. onPause detaches the listener and the
 * watcher, so they are never attached twice. A media mount and eject receiver, registered in
 * onCreate and released in onDestroy, rebuilds the storage list's entries and selection from
 * whatever is currently mounted.
 */
package oppo.multimedia.soundrecorder;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.oppo.statistics.NearMeStatistics;

public final class SetRecorder extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
	private final static String TAG = "SetRecorder";

	/**
	 * Built from this class's Java package rather than the context's package name.
	 * notifyHasSDCardAndHasInternal reads the stored storage choice from the preferences file with
	 * this name.
	 */
	public static final String XML_NAME = SetRecorder.class.getPackage()
			.getName() + "_preferences";

	private ActionBar mActionBar;
	private BroadcastReceiver mSDCardMountEventReceiver;

    public static final String KEY_FORMAT = "pref_format";
    
    // Max length of recorder file prefix string 47 chars.
    public static final int MAX_FILE_PREFIX_LEN = 47;
     
    private EditText mEditText;
    /**
     * Text length just before each edit, written by beforeTextChanged and read by onTextChanged.
     */
    private int mStringLength = 0;
    private TextWatcher mTextWatcher = new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              mStringLength = s.toString().length();
          }
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
              String text = s.toString();
              // When the field was empty or the edit kept the length unchanged, the cursor jumps
              // to the end of the text.
              if(mStringLength == 0 || (mStringLength == text.length())){
                  mEditText.setSelection(text.length());
              }
              
              // Don't allow illegal file name characters or emoji
              if (text.contains("?") || text.contains("/") || text.contains("\\")
                      || text.contains(":") || text.contains("*") || text.contains("<")
                      || text.contains(">") || text.contains("\"") || text.contains("|")
                      || text.contains("\n")||judgeStringHasEmoji(text)) {
                  // The check covers the whole text, but only the just-changed span is removed.
                  // Typing "?" after "ab" gives start 2, before 0 and count 1, so delete(2, 3)
                  // drops the "?". Deleting from the Editable re-enters this watcher with the
                  // shortened text.
                  if (count - before > 0){
                      mEditText.getText().delete(start + before, start + count);
                  }
                  else if (count - before == 0){
                      mEditText.getText().delete(start, start + count);
                  }
                  Toast.makeText(SetRecorder.this, R.string.error_strange_filename, Toast.LENGTH_SHORT)
                          .show();
              } else  if (text.length() > MAX_FILE_PREFIX_LEN) {
                  if (count - before > 0){
                  mEditText.getText().delete(start + before, start + count);
                  }
                  Toast.makeText(SetRecorder.this, R.string.namelength_outofrange, Toast.LENGTH_SHORT)
                          .show();
             } else if(text.indexOf(".") ==0){
                  // Don't allow "." at first char.
                  mEditText.getText().delete(0, 1);
                  // For ".rec", the delete above leaves "rec", and this toast explains the
                  // removal.
                  Toast.makeText(SetRecorder.this, R.string.error_has_dot_at_first, Toast.LENGTH_SHORT)
                          .show();
             } 
          }
          @Override
          public void afterTextChanged(Editable s) {
          }
      };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before any findPreference call, because every preference lookup in this class
		// depends on the inflated screen.
		addPreferencesFromResource(R.xml.settings);

		mActionBar = getActionBar();
		mActionBar.setTitle(getString(R.string.app_name_settings));
		mActionBar.setDisplayShowHomeEnabled(false); 
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// Registers the media receiver once per activity instance, and onDestroy unregisters the
		// same field.
		registerExternalStorageListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(SetRecorder.this.mSDCardMountEventReceiver);
	}

	@Override
	protected void onResume() {
        super.onResume(); 
        NearMeStatistics.onResume(this);
        
		// Paired with the unregister in onPause, so summaries refresh only while the screen is in
		// the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// set summary text for the preferences
		updateView(getResources().getString(R.string.key_format));
		
        String theKey = getString(R.string.key_storage);       
        // When neither storage kind is supported, the list is removed from the screen. Later
        // findPreference calls for it then return null, which updateView and
        // notifyHasSDCardAndHasInternal both check.
        if(OppoEnvironment.isExternalSdSupported(SetRecorder.this) || OppoEnvironment.isInternalSdSupported(SetRecorder.this)){
                  updateView(theKey);
          }else{
                  ListPreference lp = (ListPreference) findPreference(theKey);
                  if(lp != null){
                  PreferenceScreen screen = this.getPreferenceScreen();
                  screen.removePreference(lp);
                  }
          }
            	
        String textKey = getString(R.string.key_file_prefix);
          updateView(textKey);
          // The prefix preference must exist in the XML, because there is no null check before
          // getEditText.
          EditTextPreference pref = (EditTextPreference)findPreference(textKey);
          mEditText = pref.getEditText();
          // Hard cap of MAX_FILE_PREFIX_LEN characters on input; the watcher handles forbidden
          // characters and a leading dot.
          mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_FILE_PREFIX_LEN)});
          mEditText.addTextChangedListener(mTextWatcher);
          pref.setOnPreferenceChangeListener(this);
	}
	
	public boolean judgeStringHasEmoji(String str){
	    boolean haveEmoji = false;
	    if (str!=null){
	    int max = str.length();
	    char high,low;
            for(int i=0;i<max;i++){
                high = str.charAt(i);
                if (0xd83d==high && ((i+1)<max)){
                    low = str.charAt(i+1);
                    if (low>=0xde01 && low <=0xde4f){
                        return true;
                    }
                }
            }
	    }
	    return haveEmoji;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Picks the entry array and selection from the current mount state. With both mounted, a
	 * stored value of "phone" selects index 0 and anything else index 1. With only one mounted,
	 * index 0 is selected, and with neither the list is also disabled; an open list dialog is
	 * dismissed so it does not keep showing the old entries.
	 */
	public void notifyHasSDCardAndHasInternal() {
	    boolean hasSD = OppoEnvironment.isExternalSdMounted(this);
	    boolean hasInternal = OppoEnvironment.isInternalSdMounted(this);
	    int entriesId;
	    String theKey = getString(R.string.key_storage);
        ListPreference lp = (ListPreference) findPreference(theKey);
        if(lp != null) {
	        if (hasSD && hasInternal) {
	            entriesId = R.array.pref_storage_entries_with_sdcard;
	            SharedPreferences perf = getSharedPreferences(
	                    SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                String path = perf.getString(theKey,getString(R.string.default_storage));
                if (path.equals("phone")){
                    lp.setValueIndex(0);
	            }
	            else{
	                lp.setValueIndex(1);
	            }
	            lp.setEnabled(true);
	        } else if (hasSD){
	            entriesId = R.array.pref_storage_entries_no_internal;
	            lp.setValueIndex(0);
	            lp.setEnabled(true);
	        } else if (hasInternal) {
	            entriesId = R.array.pref_storage_entries_no_sdcard;
	            lp.setValueIndex(0);
	            lp.setEnabled(true);
	        } else {
	            entriesId = R.array.pref_storage_entries_no_internal_and_sdcard;
	            lp.setValueIndex(0);
	            lp.setEnabled(false);
	        }
	        lp.setEntries(getResources().getStringArray(entriesId));
	        if(lp.getDialog() != null){
	            lp.getDialog().dismiss();
	        }
        }
	}
	
    /**
     * Fires for every changed key while registered, and updateView treats any key other than the
     * prefix key as a ListPreference.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        DebugUtil.Logi(TAG,  "onSharedPreferenceChanged:Key = "+key);
        updateView(key);
    }
    
    /**
     * Mirrors the current value into the summary: the prefix text itself, or the visible entry
     * label of a list preference. Lists no longer on the screen are skipped.
     */
    private void updateView(String key) {
        CharSequence text = null;
        if (key.equals(getResources().getString(R.string.key_file_prefix))) {
            EditTextPreference pref = (EditTextPreference)findPreference(key);
            text = pref.getText();
            pref.setSummary(text);
        } else {
            ListPreference thePref = (ListPreference) findPreference(key);
            if (thePref != null) {
                text = thePref.getEntry();
                thePref.setSummary(text);
            }
        }
    }
	
	private void registerExternalStorageListener() {
		mSDCardMountEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				DebugUtil.Logi(TAG,"onReceive");
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    notifyHasSDCardAndHasInternal();
                }
                else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    notifyHasSDCardAndHasInternal();
                }
				if (action.equals(Intent.ACTION_MEDIA_EJECT)
						|| action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// Finishes any child activity this one started with request code 0.
					finishActivity(0);
				}
			}
		};
		// The file data scheme is required because media mount and eject broadcasts carry a file:
		// URI, and a filter without a scheme does not match intents that have data.
		IntentFilter aIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
		aIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		aIntentFilter.addDataScheme("file");
		registerReceiver(mSDCardMountEventReceiver, aIntentFilter);
	    // Sets the initial storage entries right away instead of waiting for the first broadcast.
	    notifyHasSDCardAndHasInternal();

	}
	
	@Override
	protected void onPause() {
        super.onPause(); 
        NearMeStatistics.onPause(this);
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
        mEditText.removeTextChangedListener(mTextWatcher); // onResume adds it again
	}
	
	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean returnValue = false;
        String nameStr = (String)newValue;
        
        // Returning false rejects the empty prefix, so the stored value stays unchanged; any
        // non-empty string is accepted.
        if (nameStr.length() == 0) {
            Toast.makeText(this, R.string.error_none_filename, Toast.LENGTH_SHORT).show();
        } else { 
            returnValue = true;
        }
        return returnValue;
    }
}
