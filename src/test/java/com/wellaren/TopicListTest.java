/*
 * Robolectric tests that drive MainActivity against the forum server at URL and check what the
 * forum browse and topic list fragments show and do. Each test starts the activity and reaches a
 * list by tapping browse rows or choosing a numbered section. It reads results through helpers:
 * ids flattens a topic adapter into a comma string, names does the same for browse rows, and range
 * builds the expected runs of numbered topics. Interactions go through tap, scrollToEnd, pullDown,
 * back and contextMenu, which idle the main looper so posted work runs. loaded and scrollToEnd
 * also wait for the fragment's current load task before any assertion reads the list.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.news.games.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.view.MultiSwipeRefreshLayout;

import core.base.constants.ForumConstants;
import core.base.data.forum.ForumListItem;
import core.base.data.forum.TopicInfo;
import core.base.service.ForumService;
import forumserver.ForumServer;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopicListTest extends AppTestBase {
	static final String URL = "http://127.0.0.1:8089";

	@Test
	public void forumsBrowseDeeperOrIntoATopicListAndBack() throws Exception {
		// Two taps go down through browse levels; the third tap, on Off-topic, opens a Browse-mode
		// topic list for forum 3 while the Hobbies browse fragment stays, hidden.
		MainActivity a = startMain();
		assertEquals("Community,News", names(browse(a)));
		tap(browse(a).listView, 0);
		assertEquals("General,Hobbies", names(browse(a)));
		tap(browse(a).listView, 1);
		ForumBrowseFragment hobbies = browse(a);
		assertEquals("Off-topic", names(hobbies));
		tap(hobbies.listView, 0);
		ForumTopicFragment f = loaded(a);
		assertEquals(ForumConstants.ForumDisplayMode.Browse, f.displayMode);
		assertEquals("3", f.forumId);
		assertEquals("301", ids(f));
		// The browse fragment is hidden, not removed, so the first back brings the same instance
		// back (assertSame below) with its rows intact.
		assertTrue(hobbies.isHidden());
		back(a);
		assertEquals(null, topicList(a));
		assertSame(hobbies, browse(a));
		assertFalse(hobbies.isHidden());
		// A second back climbs one browse level, back to the children of Community.
		back(a);
		assertEquals("General,Hobbies", names(browse(a)));
	}

	@Test
	public void browseFirstPageMergesAnnouncementsAndStickiesLaterPagesOnlyNormal() throws Exception {
		MainActivity a = startMain();
		tap(browse(a).listView, 0);
		// Community, then General: General lists topics, so this opens forum 2's topic list.
		tap(browse(a).listView, 0);
		ForumTopicFragment f = loaded(a);
		assertEquals("2", f.forumId);
		// First page: four special topics ahead of the first 20 normal ones, since range(125, 106)
		// gives the 20 ids from 125 down to 106.
		assertEquals("13,14,11,12," + range(125, 106), ids(f));
		assertTrue(f.adapter.getItem(1).isAnnouncement && !f.adapter.getItem(1).isSticky);
		assertTrue(f.adapter.getItem(2).isSticky && !f.adapter.getItem(2).isAnnouncement);
		assertTrue(f.hasMore);
		// List position n shows adapter item n−1 in these tests (position 2 is 201 in the
		// subscribed list below), so tapping position 1 opens the first row, 13, through an
		// announcement URL.
		tap(f.listView, 1);
		assertEquals(URL + "/announcement/13", shadowOf(a).getNextStartedActivity().getDataString());
		// The next page adds only 105 to 101, five ids, so the list is complete: hasMore turns
		// false and the loading footer is removed.
		scrollToEnd(f);
		assertEquals("13,14,11,12," + range(125, 101), ids(f));
		assertFalse(f.hasMore);
		assertEquals(0, f.listView.getFooterViewsCount());
	}

	@Test
	public void subscribedListsForumsAboveTopicsAndMenuRefreshRefetches() throws Exception {
		signIn("alice");
		// Section 1 lists subscribed forums, written as F plus the id by ids, above subscribed
		// topics.
		ForumTopicFragment f = showSection(startMain(), 1);
		assertEquals("F4,201,11", ids(f));
		// Subscribes through the service directly, so only a fresh fetch can show topic 203 in the
		// list.
		assertTrue(appContext.forumService.subscribeTopic(MODULE_ID, "203").success);
		// The refresh menu item starts a new loadTask, which must finish before the list is read
		// again.
		f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		waitFinished(f.loadTask);
		assertEquals("F4,203,201,11", ids(f));
	}

	@Test
	public void userSectionsListTheSignedInUsersTopics() throws Exception {
		signIn("alice");
		MainActivity a = startMain();
		// Sections and expected ids pair up by index, and each list arrives whole in one load: no
		// page is pending and no footer is shown.
		int[] sections = {2, 3, 5, 6};
		String[] expected = {"202,201,301,14,13,11", "203,202," + range(125, 121), "202,14,13,11", "201,301"};
		for (int i = 0; i < sections.length; i++) {
			int section = sections[i];
			ForumTopicFragment f = showSection(a, section);
			assertEquals("section " + section, expected[i], ids(f));
			assertFalse(f.hasMore);
			assertEquals(0, f.listView.getFooterViewsCount());
		}
	}

	@Test
	public void timelinePagesWhileFullAndSwipeRefreshStartsOver() throws Exception {
		ForumTopicFragment f = showSection(startMain(), 4);
		// Every topic the timeline holds, newest first: 4 + 25 + 4 = 33 ids.
		String all = "203,202,201,301," + range(125, 101) + ",14,13,12,11";
		// The first load stops just before 109: 203, 202, 201, 301 and 125 down to 110, which is
		// 20 ids, with a footer for more.
		assertEquals(all.substring(0, all.indexOf(",109")), ids(f));
		assertEquals(1, f.listView.getFooterViewsCount());
		ForumService service = appContext.forumService;
		// Nothing listens on port 1 of loopback, so the next page load fails: the standard error
		// toast shows and the list stays visible.
		appContext.forumService = new ForumService("http://127.0.0.1:1");
		scrollToEnd(f);
		assertEquals(appContext.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, f.listView.getVisibility());
		touch(f.listView, f.footerView);
		// With the working service back, scrolling loads the remaining 13 ids, fewer than the 20
		// of the first page, and the footer goes.
		appContext.forumService = service;
		scrollToEnd(f);
		assertEquals(all, ids(f));
		assertEquals(0, f.listView.getFooterViewsCount());
		// Once nothing more is pending, scrolling to the end again starts no new load task.
		ForumTopicFragment.LoadTopicsTask last = f.loadTask;
		scrollToEnd(f);
		assertSame(last, f.loadTask);
		// The drag starts a refresh only while the list is at its top; after the scroll above it
		// is not.
		assertFalse(pullDown(f.swipeRefresh));
		f.listView.setSelection(0);
		assertTrue(pullDown(f.swipeRefresh));
		// the layout calls onRefresh once its spinner has moved into place
		f.onRefresh();
		waitFinished(f.loadTask);
		// A refresh starts over: only the first 20 rows are back and page is 0 again, and paging
		// rebuilds the full list.
		assertEquals(20, f.adapter.getCount());
		assertEquals(0, f.page);
		scrollToEnd(f);
		assertEquals(all, ids(f));
	}

	@Test
	public void contextMenuTogglesSubscribeAndShares() throws Exception {
		signIn("alice");
		MainActivity a = startMain();
		ForumTopicFragment f = showSection(a, 4);
		// Position 1 is topic 203, titled Community meetup; its subscribe icon shows at once, and
		// the server is polled until it records the subscription.
		pick(contextMenu(f, 1, "Community meetup"), R.string.toggle_subscribe);
		assertEquals(View.VISIBLE, f.listView.getChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());
		waitFor(() -> subscribed("203"));
		// Share wraps an ACTION_SEND in a chooser; the text is the title, a blank line and the
		// topic's URL under forum 4.
		pick(contextMenu(f, 1, "Community meetup"), R.string.share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Community meetup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Community meetup\n\n" + URL + "/forum/4/topic/203", send.getStringExtra(Intent.EXTRA_TEXT));
		// A restarted server no longer knows the token: the request fails as a guest's.
		ForumServer.start();
		// Position 3 holds topic 201, which alice is subscribed to (see section 1); toggling hides
		// its icon at once, before the failed answer arrives.
		pick(contextMenu(f, 3, "Server maintenance this weekend"), R.string.toggle_subscribe);
		assertEquals(View.GONE, f.listView.getChildAt(3).findViewById(R.id.subscribe_icon).getVisibility());
		waitFor(() -> "Sign in first".equals(ShadowToast.getTextOfLatestToast()));
		// An unreachable server gives no message: the standard one shows though the list has been left.
		appContext.forumService = new ForumService("http://127.0.0.1:1");
		pick(contextMenu(f, 1, "Community meetup"), R.string.toggle_subscribe);
		a.sections.getChildAt(0).performClick();
		waitFor(() -> a.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(f.isAdded());
	}

	@Test
	public void guestGetsServiceMessagesAndNoSubscribe() throws Exception {
		MainActivity a = startMain();
		browse(a);
		ForumTopicFragment f = showSection(a, 5);
		// Section 5 as a guest: the service's own message is shown as a toast, and the empty view
		// is visible.
		assertEquals("No such user", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, f.emptyView.getVisibility());
		// Section 3 fails with no service message, so the app's standard text is shown instead.
		f = showSection(a, 3);
		assertEquals(a.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, f.emptyView.getVisibility());
		// A guest's context menu offers only Share, without the subscribe toggle.
		ListView menu = contextMenu(showSection(a, 4), 1, "Community meetup");
		assertEquals(1, menu.getCount());
		assertEquals(a.getString(R.string.share), menu.getAdapter().getItem(0).toString());
	}

	@Test
	public void tapOpensTopicPageOrForumAndBackReturns() throws Exception {
		signIn("alice");
		MainActivity a = startMain();
		ForumTopicFragment f = showSection(a, 1);
		// Position 2 is topic 201 (adapter item 1); tapping it records the selection in forumState
		// and opens the topic URL with ACTION_VIEW.
		tap(f.listView, 2);
		assertEquals("201", appContext.forumState.selectedItem.topicId);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(URL + "/forum/4/topic/201", view.getDataString());
		// Position 1 is subscribed forum 4, which opens a Browse-mode topic list; back then
		// returns to the same section list, visible again.
		tap(f.listView, 1);
		ForumTopicFragment news = loaded(a);
		assertEquals(ForumConstants.ForumDisplayMode.Browse, news.displayMode);
		assertEquals("203,202,201", ids(news));
		back(a);
		assertSame(f, topicList(a));
		assertEquals(View.VISIBLE, f.listView.getVisibility());
		// The seed's only subscribed forum is a leaf: open Hobbies (a child forum) as its row would.
		f.openForumFragment(MODULE_ID, "5", "-1");
		assertEquals("Off-topic", names(browse(a)));
		back(a);
		// The second back leaves the nested browse frame inside the root fragment empty.
		assertEquals(null, root(a).getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame));
	}

	/**
	 * The fragment in the activity's content frame; browse levels live in its child fragment
	 * manager.
	 */
	static Fragment root(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Idles first so the transaction that shows the topic list has run, then waits for that list's
	 * load before returning it.
	 */
	static ForumTopicFragment loaded(MainActivity a) throws InterruptedException {
		idle();
		ForumTopicFragment f = topicList(a);
		waitFinished(f.loadTask);
		return f;
	}

	/**
	 * Reads b.children at each row index up to the list's row count and joins the names with
	 * commas.
	 */
	static String names(ForumBrowseFragment b) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < b.listView.getCount(); i++) {
			s.append(i > 0 ? "," : "").append(b.children.get(i).name);
		}
		return s.toString();
	}

	/**
	 * Forum rows become F plus the forum id and topic rows their topic id, e.g. F4,201,11; an
	 * empty string while the adapter is null.
	 */
	static String ids(ForumTopicFragment f) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; f.adapter != null && i < f.adapter.getCount(); i++) {
			ForumListItem item = f.adapter.getItem(i);
			s.append(i > 0 ? "," : "").append(item.type == ForumListItem.ItemType.Forum ? "F" + item.forumId : item.topicId);
		}
		return s.toString();
	}

	/**
	 * Descending ids from from to to, both included: range(125, 121) gives 125,124,123,122,121; an
	 * empty string when to exceeds from.
	 */
	static String range(int from, int to) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i >= to; i--) {
			s.append(i < from ? "," : "").append(i);
		}
		return s.toString();
	}

	/**
	 * Runs everything queued on the main looper, such as fragment transactions and results posted
	 * by load tasks.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(ListView list, int position) {
		// getChildAt counts only laid-out rows, so the first visible position is subtracted; the
		// tapped row must be on screen.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
	}

	/** Drags a finger down the screen; whether the layout starts refreshing. */
	static boolean pullDown(MultiSwipeRefreshLayout v) {
		idle();
		long t = SystemClock.uptimeMillis();
		// Twelve events 10 ms apart at the layout's horizontal middle: a down at y 100, ten moves
		// of 30 px each, and an up at y 430.
		for (int i = 0; i <= 11; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, v.getWidth() / 2, 100 + i * 30, 0));
		}
		return v.isRefreshing();
	}

	static void back(MainActivity a) {
		// Goes through the back dispatcher as a system back would, then idles so the fragment pop
		// completes.
		a.getOnBackPressedDispatcher().onBackPressed();
		idle();
	}

	static void scrollToEnd(ForumTopicFragment f) throws InterruptedException {
		// Selecting the last row lets the list reach its end, which may start the next page; the
		// wait then covers whichever task loadTask holds after idling.
		f.listView.setSelection(f.listView.getCount() - 1);
		idle();
		waitFinished(f.loadTask);
	}

	/** Long-presses the row at the list position; returns the shown menu's items. */
	static ListView contextMenu(ForumTopicFragment f, int position, String title) {
		// The menu is shown as an AlertDialog whose title must match the row's topic title, which
		// checks that the intended row was pressed.
		f.listView.showContextMenuForChild(f.listView.getChildAt(position - f.listView.getFirstVisiblePosition()));
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		return dialog.getListView();
	}

	void pick(ListView menu, int title) {
		// Clicks the entry whose text equals the string resource, so labels are compared after
		// localisation; fails the test when no entry matches.
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(appContext.getString(title))) {
				menu.performItemClick(null, i, 0);
				return;
			}
		}
		fail("no menu item " + appContext.getString(title));
	}

	boolean subscribed(String topicId) {
		// Asks the server directly for the caller's subscribed topics; any failure becomes an
		// AssertionError, so the calling check fails.
		try {
			for (TopicInfo topic : ForumService.topics(appContext.forumService.call("topics.subscribed"))) {
				if (topic.topicId.equals(topicId)) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}
}
