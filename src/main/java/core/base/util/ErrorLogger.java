/*
 * Writes exceptions and errors with their stack traces to the Android error log under one tag; a
 * null message is logged as "null".
 */
package core.base.util;

import android.util.Log;

public class ErrorLogger {
	public static final String TAG = "ErrorLogger";

	public static void logException(Exception ex) {
		Log.e(TAG, String.valueOf(ex.getMessage()), ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, String.valueOf(error.getMessage()), error);
	}
}
