/*
 * Runs the screen for editing one timed recording plan: a start and stop date and time, plus a
 * switch that arms or cancels the plan. Two Calendar fields hold the times being edited. initView
 * fills them from the saved plan when shared preferences mark it valid, or from defaults
 * otherwise, then renders four text views. Clicks on those views open date or time pickers, and
 * their listeners write the picked values back through updateCalendarById. Turning the switch on
 * validates the times and writes the plan; turning it off cancels it. A receiver reloads the
 * screen when the recorder service reports the end of a recording.
 */
package oppo.multimedia.soundrecorder;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.oppo.app.OppoDatePickerDialog;
import com.oppo.app.OppoTimePickerDialog;
import com.oppo.preference.OppoSwitchPreference;
import com.oppo.statistics.NearMeStatistics;
import com.oppo.util.OppoThailandCalendarUtil;
import com.oppo.widget.OppoDatePicker;
import com.oppo.widget.OppoLunarDatePicker;
import com.oppo.widget.OppoTimePicker;

import java.util.Calendar;
import java.util.Locale;

public final class TimingSetting extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        TimingStartPreference.onClickListener {

    private static final String TAG = "TimingSetting";
    /**
     * Used both for the default start and stop offsets and for the 24-hour limit; 24 * 3,600,000 =
     * 86,400,000 still fits in an int.
     */
    private static final int ONE_HOUR_IN_MILLIS = 60 * 60 * 1000;
    private static final int TWO_HOUR_IN_MILLIS = 2 * ONE_HOUR_IN_MILLIS;
    private static final int MAX_DURATION_HOUR = 24;
    /**
     * Ids passed to showDialog; onCreateDialog builds the matching date or time picker for each
     * one.
     */
    private static final int DIALOG_PLAN_FROM_DATE_SETTING = 1;
    private static final int DIALOG_PLAN_FROM_TIME_SETTING = 2;
    private static final int DIALOG_PLAN_TO_DATE_SETTING = 3;
    private static final int DIALOG_PLAN_TO_TIME_SETTING = 4;

    /**
     * Working copies of the plan's start and end. Pickers change them in place, and initView
     * replaces them from storage or defaults.
     */
    private Calendar mCalendarFrom;
    private Calendar mCalendarTo;

    private PlanIO mPlanIO;
    private OppoSwitchPreference mOppoSwitchPreference;
    private TimingStartPreference mStartPreference;
    private TimingStopPreference mStopPreference;
    private ActionBar mActionBar;

    /**
     * Static handle to the live screen; onDestroy clears it only while it still points to this
     * instance, so a newer instance keeps its handle.
     */
    public static TimingSetting instance = null;

    /**
     * The date or time view that opened the current picker; its id later decides which Calendar
     * field is updated.
     */
    public View mClickView;
    TextView mTextDateFrom, mTextTimeFrom, mTextDateTo, mTextTimeTo;
    /**
     * initView runs on every resume, so this flag makes it register the receiver only once and
     * tells onDestroy whether there is one to unregister.
     */
    private boolean hasRegisterReceiver = false;

    // / Dialog
    private Dialog mDialog;
    // / DatePicker's selected data attributes {year, month, day}
    private int[] date = new int[] {
            2012, 1, 1
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        instance = this;
        DebugUtil.Logi(TAG, "onCreate");
        addPreferencesFromResource(R.xml.timing_recorder);
        getListView().setDivider(null);

        mOppoSwitchPreference = (OppoSwitchPreference) findPreference(getString(R.string.pref_timing_switch_key));
        // The plan store is set to the from-to time type and is used for read, write and alarm
        // cancel.
        mPlanIO = new NewPlanIO(this);
        ((NewPlanIO) mPlanIO).setTimeType(NewPlanIO.TIME_TYPE_FROM_TO);
        mActionBar = getActionBar();
        mActionBar.setTitle(getString(R.string.app_name_edit_plan));
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mStartPreference = (TimingStartPreference) findPreference(getString(R.string.pref_timing_start_key));
        mStopPreference = (TimingStopPreference) findPreference(getString(R.string.pref_timing_stop_key));

        // Both rows call back into onClick and onBindView through their listener interface.
        mStartPreference.setOnClickListener(this);
        mStopPreference.setOnClickListener(this);

        mOppoSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isChecked = (Boolean) newValue;
                DebugUtil.Logi(TAG, "ToggleButton onCheckedChanged isChecked=" + isChecked);

                // This must run before getDataFromView: it moves the switch to the new state, and
                // getDataFromView returns times only while the switch reads as checked.
                TimingSetting.this.setEnableEdit(!isChecked);

                if (isChecked) {
                    Calendar[] plan = getDataFromView();
                    // Returning false means the new value is not kept; the failed check has
                    // already called initView, which restores the switch and edit state from the
                    // stored plan.
                    if (plan == null) {
                        return false;
                    }
                    mPlanIO.write(plan);
                } else {
                    // Off: the stored plan is cleared through the static helper, then the plan
                    // store cancels its pending alarm.
                    PlanIO.cancelPlan(TimingSetting.this);
                    mPlanIO.cancelLastAlarm(getDataFromView());
                }
                return true;
            }
        });
    }

    @Override
    public void onBindView(View view) {
        mTextDateFrom = mStartPreference.getDateTextView();
        mTextTimeFrom = mStartPreference.getTimeTextView();
        mTextDateTo = mStopPreference.getDateTextView();
        mTextTimeTo = mStopPreference.getTimeTextView();
        initView();
    }

    // ///OnClick event @{
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Saved so onCreateDialog can hand the clicked view to the picker listener.
        mClickView = v;
        switch (id) {
            case R.id.timing_date_start:
                DebugUtil.Logv(TAG, "onClick\t timing_date_start");
                showDialog(DIALOG_PLAN_FROM_DATE_SETTING);
                break;
            case R.id.timing_time_start:
                DebugUtil.Logv(TAG, "onClick\t timing_time_start");
                showDialog(DIALOG_PLAN_FROM_TIME_SETTING);
                break;
            case R.id.timing_date_stop:
                DebugUtil.Logv(TAG, "onClick\t timing_date_stop");
                showDialog(DIALOG_PLAN_TO_DATE_SETTING);
                break;
            case R.id.timing_time_stop:
                DebugUtil.Logv(TAG, "onClick\t timing_time_stop");
                showDialog(DIALOG_PLAN_TO_TIME_SETTING);
                break;
            default:
                break;
        }

    }

    // /OnClick event @}

    @Override
    public void onResume() {
        DebugUtil.Logi(TAG, "onResume");
        super.onResume();
        NearMeStatistics.onResume(this);
        // Reloads on each resume so changes to the stored plan made while the screen was hidden
        // show up.
        initView();
    }

    @Override
    public void onPause() {

        super.onPause();
        NearMeStatistics.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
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

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*** 获取时间 */
    private Calendar[] getDataFromView() {
        Calendar[] result = (mOppoSwitchPreference.isChecked())
                ? new Calendar[] {
                        mCalendarFrom, mCalendarTo
                }
                : null;

        if (mOppoSwitchPreference.isChecked() && result != null) {
            // All comparisons below are in whole minutes (millis / 60000). A start of 10:00:00 at
            // a current time of 10:00:40 counts as the same minute and is not expired.
            long now = Calendar.getInstance().getTimeInMillis();

            long startTime = 0;
            long endTime = 0;

            // A missing Calendar leaves its time at 0, so a missing start always fails the expiry
            // check.
            if (mCalendarFrom != null)
                startTime = mCalendarFrom.getTimeInMillis();
            if (mCalendarTo != null)
                endTime = mCalendarTo.getTimeInMillis();

            if ((startTime / 60000) < (now / 60000)) {
                Toast.makeText(TimingSetting.this, R.string.setting_time_expired, Toast.LENGTH_SHORT)
                        .show();
                initView();// set View value
                return null;
            }

            // Rejects, for example, 14:00 to 14:00, or an end before the start.
            if ((now / 60000) > (startTime / 60000) || startTime >= endTime) { // inValid plan
                Toast.makeText(TimingSetting.this, R.string.plan_error, Toast.LENGTH_SHORT).show();
                initView();// set View value
                return null;
            }

            // 10:00 to 10:00 the next day (exactly 24 h) passes; 10:00 to 10:01 the next day is
            // rejected.
            if (endTime - startTime > MAX_DURATION_HOUR * ONE_HOUR_IN_MILLIS) {
                Toast.makeText(
                        TimingSetting.this,
                        String.format(
                                getString(R.string.max_duration_reached), MAX_DURATION_HOUR),
                        Toast.LENGTH_SHORT).show();
                initView();// set View value
                return null;
            }

        }

        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        DebugUtil.Logi(TAG, "onSharedPreferenceChanged:Key = " + key);
    }

    @Override
    protected void onDestroy() {
        if (hasRegisterReceiver) {
            unregisterReceiver(mReceiver);

        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Listens for normal and abnormal recorder stops and for an unexpected end of a plan, all sent
     * by the recorder service.
     */
    private void _registerReceiver() {
        IntentFilter aIntentFilter = new IntentFilter();
        aIntentFilter.addAction(RecorderService.STOP_RECORDER_NORMAL);
        aIntentFilter.addAction(RecorderService.STOP_RECORDER_ABNORMAL);
        aIntentFilter.addAction(RecorderService.PLAN_UNEXPECTED_FINISH);
        registerReceiver(mReceiver, aIntentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugUtil.Logv(TAG, "onReceive\t intent.getAction = "
                    + intent.getAction());
            // Only reacts while the plan is armed. If storage no longer marks the plan valid,
            // initView resets to default times and unlocks editing.
            if (mOppoSwitchPreference.isChecked()) {
                SharedPreferences preferences = getSharedPreferences(SetRecorder.XML_NAME, Context.MODE_PRIVATE);
                if (preferences.getAll().get(PlanIO.KEY_IS_VALID) == null
                        || !((Boolean) preferences.getAll().get(PlanIO.KEY_IS_VALID))) {

                    initView();
                }

            }
        }
    };

    /** / packeage Viewes */
    private void initView() {
        DebugUtil.Logd(TAG, "initView start!!");

        if (!hasRegisterReceiver) {
            _registerReceiver();
            hasRegisterReceiver = true;
        }

        SharedPreferences preferences = getSharedPreferences(
                SetRecorder.XML_NAME, Context.MODE_PRIVATE);
        boolean isEnable = true;
        // A missing key counts as invalid; a present key is cast to Boolean.
        if (preferences.getAll().get(PlanIO.KEY_IS_VALID) == null
                || !((Boolean) preferences.getAll().get(PlanIO.KEY_IS_VALID))) {
            DebugUtil.Logd(TAG, "get(PlanIO.KEY_IS_VALID = null or = false ");
            setDefaultTime();
        } else {
            Calendar[] inputArray = mPlanIO.read();
            if (inputArray != null) {
                DebugUtil.Logd(TAG,
                        "read mCalendarTo & mCalendarFrom  from inputArray");
                DebugUtil.Logd(TAG, "inputArray.length = " + inputArray.length);
                mCalendarFrom = inputArray[0];
                mCalendarTo = inputArray[1];
                isEnable = false;
            } else {
                DebugUtil.Logd(TAG, "inputArray == NULL,so setDefaultTime()");
                setDefaultTime();
            }
        }

        // Last fallback so that getCalendarById and the renderers never see a null Calendar.
        if (mCalendarFrom == null || mCalendarTo == null) {
            mCalendarFrom = Calendar.getInstance();
            mCalendarTo = Calendar.getInstance();

        }
        // false locks the text views and checks the switch.
        setEnableEdit(isEnable);
        setViewById(R.id.timing_date_start);
        setViewById(R.id.timing_time_start);
        setViewById(R.id.timing_date_stop);
        setViewById(R.id.timing_time_stop);

    }

    /**
     * The start is one hour from now and the end is two hours from now, each cut down to the top
     * of the hour. At 09:25 this gives 10:00 to 11:00, and at 09:59 it gives 10:00 to 11:00.
     */
    private void setDefaultTime() {
        Calendar calendarFromIn = Calendar.getInstance();
        DebugUtil.Logd(TAG, "time from +"
                + (calendarFromIn.getTimeInMillis() + ONE_HOUR_IN_MILLIS));
        calendarFromIn.setTimeInMillis(calendarFromIn.getTimeInMillis()
                + ONE_HOUR_IN_MILLIS);
        calendarFromIn.set(Calendar.MILLISECOND, 0);
        calendarFromIn.set(Calendar.SECOND, 0);
        calendarFromIn.set(Calendar.MINUTE, 0);

        Calendar calendarToIn = Calendar.getInstance();
        DebugUtil.Logd(TAG, "time from +"
                + (calendarToIn.getTimeInMillis() + ONE_HOUR_IN_MILLIS));
        calendarToIn.setTimeInMillis(calendarToIn.getTimeInMillis()
                + TWO_HOUR_IN_MILLIS);
        calendarToIn.set(Calendar.MILLISECOND, 0);
        calendarToIn.set(Calendar.SECOND, 0);
        calendarToIn.set(Calendar.MINUTE, 0);
        mCalendarFrom = calendarFromIn;
        mCalendarTo = calendarToIn;
    }

    /**
     * Start date and start time share mCalendarFrom, and both stop ids share mCalendarTo. Any
     * other id throws.
     */
    private Calendar getCalendarById(int id) {
        DebugUtil.Logd(TAG, "-getCalendarById- ID is " + id);
        switch (id) {
            case R.id.timing_date_start:
            case R.id.timing_time_start:
                return mCalendarFrom;
            case R.id.timing_date_stop:
            case R.id.timing_time_stop:
                return mCalendarTo;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * args is either (year, month, day) for a date id or (hour, minute) for a time id. A wrong
     * count only shows an internal-error toast and leaves the Calendar unchanged. After a valid
     * update only the one text view is rendered again.
     */
    private void updateCalendarById(int id, Object... args) {
        Calendar c = getCalendarById(id);

        DebugUtil.Logi(TAG, "updateCalendarById");
        switch (id) {
            case R.id.timing_date_start:
            case R.id.timing_date_stop:
                DebugUtil.Logi(TAG, "updateCalendarById for date, args.length=" + args.length);
                if (args.length != 3) {
                    Toast.makeText(this, R.string.error_app_internal, Toast.LENGTH_SHORT).show();
                } else {
                    c.set(Calendar.YEAR, (Integer) args[0]);
                    // Calendar.MONTH counts from 0, and the picker's month is passed straight
                    // through.
                    c.set(Calendar.MONTH, (Integer) args[1]);
                    c.set(Calendar.DAY_OF_MONTH, (Integer) args[2]);
                    setViewById(id);
                }
                break;
            case R.id.timing_time_start:
            case R.id.timing_time_stop:
                DebugUtil.Logi(TAG, "updateCalendarById for time, args.length=" + args.length);
                if (args.length != 2) {
                    Toast.makeText(this, R.string.error_app_internal, Toast.LENGTH_SHORT).show();
                } else {
                    c.set(Calendar.HOUR_OF_DAY, (Integer) args[0]);
                    c.set(Calendar.MINUTE, (Integer) args[1]);
                    setViewById(id);
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns null for an unknown id, or before the rows have been bound.
     */
    private TextView getTextViewById(int id) {
        TextView tv = null;
        switch (id) {
            case R.id.timing_date_start:
                tv = mTextDateFrom;
                break;
            case R.id.timing_time_start:
                tv = mTextTimeFrom;
                break;
            case R.id.timing_date_stop:
                tv = mTextDateTo;
                break;
            case R.id.timing_time_stop:
                tv = mTextTimeTo;
                break;
        }
        return tv;
    }

    /**
     * Renders one Calendar field into its text view and does nothing while that view is unbound.
     */
    private void setViewById(int id) {
        Calendar c = getCalendarById(id);
        DebugUtil.Logd(TAG, "-setViewById- ID is " + id);
        TextView tv = getTextViewById(id);
        if (tv != null) {
            switch (id) {
                case R.id.timing_date_start:
                case R.id.timing_date_stop:
                    // Dates follow the system date-format setting, with yyyy-MM-dd used when the
                    // setting is empty.
                    String dateformat = Settings.System.getString(getContentResolver(),
                            Settings.System.DATE_FORMAT);
                    if (TextUtils.isEmpty(dateformat)) {
                        Log.e(TAG, "can't get data format from setting,using default");
                        dateformat = "yyyy-MM-dd";
                    }
                    // The region property defaults to "CN". That region uses the system pattern
                    // above; other regions use the regional date formatter.
                    String cstRegion = SystemProperties.get("persist.sys.oppo.region", "CN");
                    if (cstRegion.equalsIgnoreCase("CN")) {
                        tv.setText(DateFormat.format(dateformat, c));
                    } else {
                        tv.setText(OppoThailandCalendarUtil.OppoAndroidDateFormat.getDateFormat(this)
                                .format(c.getTime()));
                    }

                    DebugUtil.Logd(TAG, "-yy-" + c.get(Calendar.YEAR) + "-mm-"
                            + c.get(Calendar.MONTH) + "-dd-" + c.get(Calendar.DAY_OF_MONTH));
                    break;
                case R.id.timing_time_start:
                case R.id.timing_time_stop:
                    // Follows the system 24-hour setting. In 12-hour mode, Spanish puts a space
                    // before the am/pm marker.
                    if (DateFormat.is24HourFormat(this)) {
                        tv.setText(DateFormat.format("kk:mm", c));
                        DebugUtil.Logd(TAG, "-is24HourFormat- "
                                + DateFormat.format("kk:mm", c));
                    } else {
                        String strLanguage = Locale.getDefault().getLanguage();
                        if (strLanguage.equals("es")) {
                            tv.setText(DateFormat.format("hh:mm aa ", c));
                        } else {
                            tv.setText(DateFormat.format("hh:mmaa", c));
                        }
                    }
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * showDialog calls this when no dialog for the id is cached. Each case seeds a picker from the
     * matching Calendar and binds its listener to the clicked view. No picker is built, and null
     * is returned, while mClickView or that Calendar is null. The four text views stay disabled
     * while the picker is shown. On dismiss they are enabled again, and removeDialog drops the
     * cached dialog so the next open is rebuilt with current values.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        setTextViewEnd(false);
        mDialog = null;
        switch (id) {
            case DIALOG_PLAN_FROM_DATE_SETTING:
                if (mClickView != null && mCalendarFrom != null) {
                    if (mDialog != null) {
                        mDialog.dismiss(); // exit the previous
                    }
                    mDialog = new OppoDatePickerDialog(this, new DateListener(
                            mClickView), mCalendarFrom.get(Calendar.YEAR),
                            mCalendarFrom.get(Calendar.MONTH),
                            mCalendarFrom.get(Calendar.DAY_OF_MONTH), false);
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setTextViewEnd(true);
                            removeDialog(DIALOG_PLAN_FROM_DATE_SETTING);
                        }
                    });
                    dialog = mDialog;
                }
                break;
            case DIALOG_PLAN_FROM_TIME_SETTING:
                if (mClickView != null && mCalendarFrom != null) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    mDialog = new OppoTimePickerDialog(TimingSetting.this,
                            new TimeListener(mClickView),
                            mCalendarFrom.get(Calendar.HOUR_OF_DAY),
                            mCalendarFrom.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(TimingSetting.this));
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setTextViewEnd(true);
                            removeDialog(DIALOG_PLAN_FROM_TIME_SETTING);
                        }
                    });
                    dialog = mDialog;
                }
                break;
            case DIALOG_PLAN_TO_DATE_SETTING:
                if (mClickView != null && mCalendarTo != null) {
                    if (mDialog != null) {
                        mDialog.dismiss(); // exit the previous
                    }
                    mDialog = new OppoDatePickerDialog(this, new DateListener(
                            mClickView), mCalendarTo.get(Calendar.YEAR),
                            mCalendarTo.get(Calendar.MONTH),
                            mCalendarTo.get(Calendar.DAY_OF_MONTH), false);
                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setTextViewEnd(true);
                            removeDialog(DIALOG_PLAN_TO_DATE_SETTING);
                        }
                    });
                    dialog = mDialog;
                }
                break;
            case DIALOG_PLAN_TO_TIME_SETTING:
                if (mClickView != null && mCalendarTo != null) {
                    if (mDialog != null) {
                        mDialog.dismiss(); // exit the previous
                    }
                    mDialog = new OppoTimePickerDialog(TimingSetting.this,
                            new TimeListener(mClickView),
                            mCalendarTo.get(Calendar.HOUR_OF_DAY),
                            mCalendarTo.get(Calendar.MINUTE),
                            DateFormat.is24HourFormat(TimingSetting.this));

                    mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            setTextViewEnd(true);
                            removeDialog(DIALOG_PLAN_TO_TIME_SETTING);

                        }
                    });
                    dialog = mDialog;
                }
                break;
        }
        return dialog;
    }

    /**
     * true means editable: the switch is off and titled plan_off, and the text views are enabled.
     * false checks the switch, uses the plan_on title, and disables the text views.
     */
    private void setEnableEdit(boolean b) {
        mOppoSwitchPreference.setChecked(!b);
        DebugUtil.Logd(TAG, "mOppoSwitchPreference.isChecked() = "
                + mOppoSwitchPreference.isChecked());

        if (b)
            mOppoSwitchPreference.setTitle(R.string.plan_off);
        else
            mOppoSwitchPreference.setTitle(R.string.plan_on);
        DebugUtil.Logd(TAG, "mOppoSwitchPreference..getTitle() = "
                + mOppoSwitchPreference.getTitle());

        // The text views are null until a row is bound, so only the switch is updated then.
        if (mTextDateFrom == null || mTextDateTo == null
                || mTextTimeFrom == null || mTextTimeTo == null) {
            // Not need initView
        } else {
            mTextDateFrom.setEnabled(b);
            mTextDateTo.setEnabled(b);
            mTextTimeFrom.setEnabled(b);
            mTextTimeTo.setEnabled(b);
        }

    }

    /**
     * Enables or disables the four text views without touching the switch; used while a picker is
     * open.
     */
    private void setTextViewEnd(boolean value) {
        if (mTextDateFrom == null || mTextDateTo == null
                || mTextTimeFrom == null || mTextTimeTo == null) {
            // Not need initView
        } else {
            mTextDateFrom.setEnabled(value);
            mTextDateTo.setEnabled(value);
            mTextTimeFrom.setEnabled(value);
            mTextTimeTo.setEnabled(value);
        }

    }

    /**
     * Carries the clicked view so that its id selects which Calendar and text view the picked date
     * updates.
     */
    private class DateListener implements OppoDatePickerDialog.OnDateSetListener {
        private View mView;

        public DateListener(View view) {
            if (view != null) {
                mView = view;
            }
        }

        @Override
        public void onDateSet(OppoDatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            date[0] = year;
            date[1] = monthOfYear;
            date[2] = dayOfMonth;

            if (mView != null) {
                Log.d(TAG, "Date: Y:" + date[0] + " M:" + date[1] + " D:" + date[2]);
                updateCalendarById(mView.getId(), date[0], date[1], date[2]);
            }
        }

        @Override
        public void onLunarDateSet(OppoLunarDatePicker view, int year,
                int monthOfYear, int dayOfMonth, boolean isLeapMonth) {
        }
    }

    private class TimeListener implements OppoTimePickerDialog.OnTimeSetListener {
        private View mView;

        public TimeListener(View view) {
            if (view != null) {
                mView = view;
            }
        }

        @Override
        public void onTimeSet(OppoTimePicker view, int hourOfDay, int minute) {
            DebugUtil.Logi(TAG, "onTimeSet");
            updateCalendarById(mView.getId(), hourOfDay, minute);
            removeDialog(DIALOG_PLAN_FROM_TIME_SETTING);
            removeDialog(DIALOG_PLAN_TO_TIME_SETTING);
        }
    }

}
