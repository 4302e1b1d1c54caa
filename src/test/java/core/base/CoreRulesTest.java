/*
 * Robolectric tests of core helpers: the callback order, threads and single use of BackgroundTask,
 * and fixed examples of ColorUtils contrast, ColorAdjuster darkening and DateUtils day comparison.
 */
package core.base;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.os.Looper;

import com.wellaren.AppTestBase;

import core.base.support.BackgroundTask;
import core.base.support.ColorAdjuster;
import core.base.util.ColorUtils;
import core.base.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	/**
	 * Records each callback in calls; the background step returns its own thread so onPostExecute
	 * can tell it ran elsewhere.
	 */
	static class Task extends BackgroundTask<Void, Void, Thread> {
		final List<String> calls = new ArrayList<String>();
		boolean cancelEarly;

		@Override
		public void onPreExecute() {
			calls.add("pre");
			if (cancelEarly) {
				cancel(false);
			}
		}

		@Override
		public Thread doInBackground(Void... args) {
			calls.add("background");
			return Thread.currentThread();
		}

		@Override
		public void onPostExecute(Thread worker) {
			// Writes post on main only when the result came from another thread and this callback
			// runs on the main looper.
			calls.add(worker != Thread.currentThread() && Looper.myLooper() == Looper.getMainLooper() ? "post on main" : "post");
		}
	}

	@Test
	public void backgroundTaskRunsOnceAndSkipsACancelledTask() throws Exception {
		Task task = new Task();
		AppTestBase.waitFinished(task.execute());
		assertEquals("[pre, background, post on main]", task.calls.toString());
		try {
			// A task runs once: a second execute must throw IllegalStateException.
			task.execute();
			fail();
		} catch (IllegalStateException expected) {
		}

		Task cancelled = new Task();
		cancelled.cancelEarly = true;
		AppTestBase.waitFinished(cancelled.execute());
		// The sleep and the extra wait give any late background or post step time to be recorded
		// before checking that only pre ran.
		Thread.sleep(100);
		AppTestBase.waitFor(() -> true);
		assertEquals("[pre]", cancelled.calls.toString());
	}

	@Test
	public void colourRules() {
		assertEquals(Color.WHITE, ColorUtils.getContrastColor("#000000"));
		assertEquals(Color.WHITE, ColorUtils.getContrastColor("#3F51B5"));
		assertEquals(Color.BLACK, ColorUtils.getContrastColor("#EEEEEE"));
		assertEquals(Color.BLACK, ColorUtils.getContrastColor("#FFFFFF"));
		// Darkening by 0.2 scales each colour channel by 0.8 and keeps alpha: 255 becomes 204, 100
		// becomes 80, and 32 becomes 25.6, rounded to 26.
		assertEquals(Color.argb(0x80, 204, 80, 26), ColorAdjuster.adjust(Color.argb(0x80, 255, 100, 32), 0.2));
	}

	@Test
	public void sameDayIsTheCalendarDay() {
		// GregorianCalendar months count from 0, so 0 is January; two minutes apart across
		// midnight, or the same date a year apart, are different days.
		assertTrue(DateUtils.isSameDay(new GregorianCalendar(2026, 0, 5, 0, 1).getTime(), new GregorianCalendar(2026, 0, 5, 23, 59).getTime()));
		assertFalse(DateUtils.isSameDay(new GregorianCalendar(2026, 0, 5, 23, 59).getTime(), new GregorianCalendar(2026, 0, 6, 0, 1).getTime()));
		assertFalse(DateUtils.isSameDay(new GregorianCalendar(2025, 0, 5, 12, 0).getTime(), new GregorianCalendar(2026, 0, 5, 12, 0).getTime()));
	}
}
