/*
 * Binds rows of the recordings list from the CursorHelper cursor. newView caches each row's views
 * in a ViewHolder. bindView fills in the name, modification date and rounded duration, and,
 * depending on the list's choice mode, either the selection checkbox or the play/pause icon for
 * the file BrowseFile is playing. It reads and writes BrowseFile's static play path and position,
 * and keeps the activity's count label in step with the list's item count. setUpdateAble(false)
 * stops bindView from touching rows.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.util.OppoThailandCalendarUtil;

import java.text.DateFormat;

final class MySimpleCursorAdapter extends SimpleCursorAdapter {
    private static final String TAG = "MySimpleCursorAdapter";

    private boolean enableUpdate = true;

    private Context mlistcontext;

    private ListView mListView;

    private BrowseFile act;

    private String dateformat;

    private int mCount;

    private TextView mTotalcount;
    private OppoMultiSelectHelper mOppoMultiSelectHelper;

    MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
            ListView lv) {
        super(context, layout, c, from, to);
        DebugUtil.Logi(TAG, "FileListAdapter.FileListAdapter()");
        mListView = lv;
        mlistcontext = context;
        // The context must be a BrowseFile, since any other context fails this cast, and its
        // layout must hold the player_number view read below.
        act = (BrowseFile) mlistcontext;
        // Read once here; if it is empty, bindView replaces it with yyyy-MM-dd the first time it
        // runs.
        dateformat = Settings.System.getString(mlistcontext.getContentResolver(),
                Settings.System.DATE_FORMAT);
        // Starting count for the comparison in bindView that decides when to rewrite the count
        // label.
        mCount = mListView.getCount();
        mTotalcount = (TextView) act.findViewById(R.id.player_number);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        ViewHolder vh = new ViewHolder();
        vh.name = (TextView) v.findViewById(R.id.text0);
        vh.dateCreated = (TextView) v.findViewById(R.id.text1);
        vh.duration = (TextView) v.findViewById(R.id.text2);
        vh.playimage = (ImageView) v.findViewById(R.id.msg_play);
        vh.marker = (CheckBox) v.findViewById(201457665);
        // Stored as the row tag so that bindView reuses these lookups for recycled rows instead of
        // searching the view tree each time.
        v.setTag(vh);

        return v;
    }

    private CharSequence getDateOfSetting(Context ctx, long inTimeInMillis) {
        String s = null;
        try {
            DateFormat shortDateFormat = OppoThailandCalendarUtil.OppoAndroidDateFormat.getDateFormat(ctx);
            s = shortDateFormat.format(inTimeInMillis);
        } catch (NoSuchMethodError nsme) {
            s = null;
        }
        return s;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // With updates off or no cursor, the row keeps whatever an earlier bind left in it.
        if (enableUpdate && cursor != null) {
            ViewHolder vh = (ViewHolder) view.getTag();
            // name
            vh.name.setText(cursor.getString(CursorHelper.DISPLAY_NAME_INDEX));

            if (TextUtils.isEmpty(dateformat)) {
                Log.e(TAG, "can't get data format from setting,using default");
                dateformat = "yyyy-MM-dd";
            }
            // date
            String region = SystemProperties.get("persist.sys.oppo.region", "CN");
            // The region defaults to CN when the property is unset. CN formats with the system
            // date pattern, and other regions use the helper's locale date format. date_modified
            // is in seconds, hence the multiplication by 1000.
            if(region.equalsIgnoreCase("CN")){
                vh.dateCreated.setText(android.text.format.DateFormat.format(dateformat, cursor
                        .getLong(CursorHelper.DATE_MODIFIED_INDEX) * 1000));

            }else{
                vh.dateCreated.setText(getDateOfSetting(mlistcontext, cursor
                        .getLong(CursorHelper.DATE_MODIFIED_INDEX) * 1000));
            }

            // duration
            long seconds = (cursor.getLong(CursorHelper.DURATION_INDEX) + 100) / 1000;
            // The seconds were found by adding 100 ms before dividing, which rounds up durations
            // within 100 ms of the next second: 4950 ms shows 5 s, and 4850 ms shows 4 s.
            vh.duration.setText(translateDuration(seconds));

            Log.i(TAG, "bindView " + mListView.getChoiceMode() + "ListView.CHOICE_MODE_MULTIPLE " + ListView.CHOICE_MODE_MULTIPLE);
            // In multi-select, the play icon is removed and the checkbox is shown, with an enter
            // animation when a multi-select helper was set. The check state comes from the list's
            // checked positions for this cursor row.
            if (ListView.CHOICE_MODE_MULTIPLE == mListView.getChoiceMode()) {
                vh.playimage.setVisibility(View.GONE);
                if(vh.marker.getVisibility() != View.VISIBLE) {
                    if (mOppoMultiSelectHelper != null) {
                        mOppoMultiSelectHelper.startRightAnimation(
                                OppoMultiSelectHelper.makeRightIn(context, vh.marker));
                    } else {
                        vh.marker.setVisibility(View.VISIBLE);
                    }
                }            
                vh.marker.setChecked(mListView.getCheckedItemPositions().get(cursor.getPosition()));

                Log.i(TAG, "if marker.setVisibility = 0");
            } else {

                // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or
                // not they show it.
                vh.playimage.setVisibility(View.INVISIBLE);
                
                if(vh.marker.getVisibility() == View.VISIBLE) {
                    if (mOppoMultiSelectHelper != null) {
                        mOppoMultiSelectHelper.startRightAnimation(
                                OppoMultiSelectHelper.makeRightOut(context, vh.marker));
                    } else {
                        vh.marker.setVisibility(View.GONE);
                    }
                }
                
                Log.i(TAG, "else marker.setVisibility = 0");
                
                final String filePath = cursor.getString(CursorHelper.DATA_INDEX);
                // Only the row for the file BrowseFile is playing shows an icon: play while paused
                // and pause while playing, while any other state leaves it hidden. That row's
                // position is written back to BrowseFile.mCurrentPosition.
                if (filePath.equals(BrowseFile.mCurrentPlayFilePath)) {
                    int playState = act.getcurPlayState();

                    if (playState == BrowseFile.PLAYER_STATE_PAUSE) {
                        vh.playimage.setVisibility(View.VISIBLE);
                        vh.playimage.setImageResource(R.drawable.play);
                    } else if (playState == BrowseFile.PLAYER_STATE_PLAYING) {
                        vh.playimage.setVisibility(View.VISIBLE);
                        vh.playimage.setImageResource(R.drawable.pause);
                    }
                    BrowseFile.mCurrentPosition = cursor.getPosition();

                }

                // The label is rewritten only when the list's count changes, and only in this
                // single-choice branch; it reads 0/N, with N the item count.
                if (mCount != mListView.getCount()) {
                    mCount = mListView.getCount();
                    DebugUtil.Logv(TAG,
                            "bindView\t mListView.getCount=" + mCount);

                    mTotalcount.setText("0" + "/" + mCount);
                    mTotalcount.postInvalidate();
                }
            }

        }
    }

    private String translateDuration(long seconds) {
        StringBuffer sb = new StringBuffer();
        // Example: 3725 s gives 1 hour, (3725 - 3600) / 60 = 2 minutes, and 5 seconds. Minutes
        // appear only with hours or when non-zero, while seconds always appear.
        int hours = (int) (seconds / 3600);
        int minutes = (int) (seconds - hours * 3600) / 60;
        int second = (int) (seconds % 60);
        if (hours > 0) {
            sb.append(mlistcontext.getString(R.string.duration_hour, hours));
            sb.append(mlistcontext.getString(R.string.duration_minute, minutes));
        } else if (minutes > 0) {
            sb.append(mlistcontext.getString(R.string.duration_minute, minutes));
        }
        sb.append(mlistcontext.getString(R.string.duration_second, second));

        return sb.toString();
    }

    public synchronized void setUpdateAble(boolean enable) {
        enableUpdate = enable;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    class ViewHolder {
        TextView name;

        TextView dateCreated;

        ImageView playimage;
        
        TextView duration;
        
        CheckBox marker;
    }

    public void setOppoMultiSelectHelper(OppoMultiSelectHelper oppoMultiSelectHelper) {
        mOppoMultiSelectHelper = oppoMultiSelectHelper;
    }
}
