package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.news.games.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.base.service.ForumService;
import core.base.support.BackgroundTask;
import forumserver.ForumServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stub forum server from its seed before each test, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final long MODULE_ID = 1;
	public ApplicationContext appContext;

	@Before
	public void startServer() {
		ForumServer.start();
		appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
		// As on current platforms' targets, where only an activity may start another without a new task.
		appContext.getApplicationInfo().targetSdkVersion = 35;
	}

	/** Runs the main looper and its clock until the condition holds, while background tasks run. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Timed out waiting");
	}

	/** Waits for the task, then lets a few frames pass so that its views are laid out. */
	public static void waitFinished(final BackgroundTask<?, ?, ?> task) throws InterruptedException {
		waitFor(() -> task != null && task.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A finger's tap on the list's child view; the list clicks the row after a short press. */
	public static void touch(ListView list, View child) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Signs the user (password "<user>-pass") in as ForumSignInActivity does. */
	public void signIn(String user) throws Exception {
		ForumService.ForumPage<String> result = appContext.forumService.signIn(MODULE_ID, user, user + "-pass");
		assertTrue(result.message, result.success);
		appContext.credentialService.save(appContext.forumService.getForumManager(MODULE_ID), user, result.data);
	}

	public static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Picks the section in the strip; null for the Forums and Inbox sections. */
	public static ForumTopicFragment showSection(MainActivity activity, int section) throws InterruptedException {
		activity.sections.getChildAt(section).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ForumTopicFragment fragment = topicList(activity);
		if (fragment != null) {
			waitFinished(fragment.loadTask);
		}
		return fragment;
	}

	/** The forum browsing shown in the current section, once its rows are laid out. */
	public static ForumBrowseFragment browse(MainActivity activity) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		ForumBrowseFragment browse = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
		waitFor(() -> browse.listView.getChildCount() > 0);
		return browse;
	}

	/** The topic list shown in the current section, or null. */
	public static ForumTopicFragment topicList(MainActivity activity) {
		Fragment root = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (root == null || root.getView() == null) {
			return null;
		}
		Fragment list = root.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
		return list instanceof ForumTopicFragment ? (ForumTopicFragment) list : null;
	}
}
