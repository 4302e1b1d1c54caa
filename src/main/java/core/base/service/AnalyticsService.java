package core.base.service;

import android.util.Log;

import core.base.constants.ForumConstants;

/**
 * Stand-in for an analytics service: it logs each tracked screen and sends nothing.
 */
public class AnalyticsService {
	public static final String TAG = "Analytics";

	public void trackScreen(ForumConstants.ScreenType screen) {
		Log.i(TAG, "screen " + screen);
	}
}
