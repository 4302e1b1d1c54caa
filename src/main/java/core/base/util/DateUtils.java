package core.base.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/** Whether both dates fall on the same day in the device time zone. */
	public static boolean isSameDay(Date first, Date second) {
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** The clock time in the user's format. */
	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/** The date in the user's format. */
	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
