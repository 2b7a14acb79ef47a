/*
 * Utility helpers for recorded files: a lazily built shared settings adapter, a file's
 * last-modified time formatted by region and clock setting, a file size rendered in B, K or M with
 * one rounded decimal, and simple path splitting for name and extension. All members are static,
 * and the only state kept is the cached adapter.
 */
package oppo.multimedia.soundrecorder;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.oppo.util.OppoThailandCalendarUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class RecorderUtil {
	private static SettingsAdapter sSettingAdapter = null;
	/**
	 * The adapter built from the first caller's context is cached in the static field and returned
	 * on every later call, whatever context those calls pass.
	 */
	public static SettingsAdapter getSettingsAdapter(Context context)
	{
		if(sSettingAdapter == null){
			sSettingAdapter = new SettingsAdapter(context);
		}
		return sSettingAdapter;
	}
	
	public static String getFileDate_String(Context context, String filePath)
	{
		return getFileDate_String(context, filePath, null);
	}
	
	/**
	 * Joins the imported calendar helper's date format and time format with a space. Returns null
	 * when that helper lacks the method at run time, caught as NoSuchMethodError.
	 */
	private static CharSequence getDateTimeOfSetting(Context ctx, long inTimeInMillis) {
        String myDateString = null;
        try {
            DateFormat formatter = OppoThailandCalendarUtil.OppoAndroidDateFormat.getDateFormat(ctx);
            DateFormat formatter_time = OppoThailandCalendarUtil.OppoAndroidDateFormat.getTimeFormat(ctx);
            myDateString = formatter.format(inTimeInMillis)
            + " " + formatter_time.format(inTimeInMillis);
        } catch (NoSuchMethodError e) {
        }
        return myDateString;
    }
	
	/**
	 * Returns null when the file does not exist; otherwise it formats the file's last-modified
	 * time.
	 */
	public static String getFileDate_String(Context context, String filePath, CharSequence informat) {
        String dating = null;
        File nf = new File(filePath);
        if (nf != null && nf.exists()) {
            long time = nf.lastModified();
            Date date = new Date(time);
            String dateFormat = Settings.System.getString(context
                    .getContentResolver(),
                    Settings.System.DATE_FORMAT);
            if (dateFormat == null) {
                // no date format in the system settings, fall back to a default one
                Log.e("RecorderUtil", "can't get data format from setting,using default");
                dateFormat = "yyyy-MM-dd";
            }
            // With the fallback format these become "yyyy-MM-dd kk:mm" (hours 00 to 23) and
            // "yyyy-MM-dd hh:mm aa" (12-hour with an AM/PM marker).
            CharSequence informat1 = dateFormat + " kk:mm";// time 24
            CharSequence informat4 = dateFormat + " hh:mm aa";
            // An unset region property reads as "CN". Only that region, in any letter case, uses
            // the platform formatter, and an explicit informat always overrides the 24-hour
            // choice.
            String region = SystemProperties.get("persist.sys.oppo.region","CN");
            if(region.equalsIgnoreCase("CN")) {
	            if (informat == null) {
	                if (android.text.format.DateFormat.is24HourFormat(context)) {
	                    dating = (String) android.text.format.DateFormat.format(informat1, date);
	                } else {
	                    dating = (String) android.text.format.DateFormat.format(informat4, date);
	                }
	            } else {
	                dating = (String) android.text.format.DateFormat.format(informat, date);
	            }
            } else {
            	if (informat == null) {
            		// This can be null, because getDateTimeOfSetting returns null when it catches
            		// NoSuchMethodError.
            		dating = (String) getDateTimeOfSetting(context, time);
                } else {
                	dating = (String) OppoThailandCalendarUtil.OppoAndroidDateFormat.oppoFormat(informat, date);
                }
            }
        }
        return dating;
    }
	
	/**
	 * Returns -1 for a null path or a missing file; otherwise it returns File.length() in bytes.
	 */
	public static long getFileSize_Long(String filePath)
	{
		long size = -1;
		
		if (filePath == null || "" == filePath) {
			return size;
		}
		File nf = new File(filePath);
		if (nf != null && nf.exists()) {
			size = nf.length();
		}
		return size;
	}
	
	public static long getFileSize_Long(File file)
	{
		long size = -1;
		if (file != null && file.exists()) {
			size = file.length();
		}
		return size;
	}
	
	public static String getFileSize_String(String filePath)
	{
		long size = getFileSize_Long(filePath);
		return getFileSize(size);
	}
	
	/**
	 * The thresholds are 1024 and 0x100000 (1 MiB). For example, 1536 becomes 1.5f and then
	 * "1.5K", and the -1 of a missing file falls into the first branch as "-1.0B".
	 */
	private static String getFileSize(long size) {
		String fileSize = null;

		if (size < 1024) {
			float size_B = size;
			size_B = interceptFloat(size_B);
			fileSize = size_B + "B";
		} else if (size < 0x100000 && size >= 1024) {
			float size_K = (float) size / 1024;
			size_K = interceptFloat(size_K);
			fileSize = size_K + "K";
		} else {
			float size_M = (float) size / 0x100000;
			size_M = interceptFloat(size_M);
			fileSize = size_M + "M";
		}

		return fileSize;
	}
	
	/**
	 * Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole path
	 * comes back; a null path throws NullPointerException.
	 */
	public static String getFileName(String path)
	{
		int index = path.lastIndexOf("/");
		return path.substring(index + 1);
	}
	
	/**
	 * Uses the same scheme with '.': "a/b.amr" gives "amr", and a path with no dot is returned
	 * whole.
	 */
	public static String getFileType(String path)
	{
		int index = path.lastIndexOf(".");
		return path.substring(index + 1);
	}
	
	/**
	 * Rounds half up to one decimal by truncating to hundredths first: 1.25 becomes 125, then 12
	 * with a last digit of 5, so 13, giving 1.3. Integer division truncates toward zero, so
	 * negative inputs round toward zero.
	 */
	private static Float interceptFloat(Float f) {
		int number = (int) (f * 100);
		int result = number / 10;
		int lastnum = number % 10;
		if (lastnum >= 5) {
			result += 1;
		}
		return result / 10.0f;
	}
}
