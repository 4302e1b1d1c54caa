/*
 * Drives the inbox, the sign-in form and the new-conversation and new-topic forms through
 * Robolectric, against the forum server that the base class starts. Helpers open the inbox section
 * and wait for its load, build rows straight from the adapter, fire menu items, scroll to trigger
 * paging, and fill form fields in order before pressing a button. Loads finish on a worker thread
 * and report back through the main looper, so each test waits on the current load task before
 * asserting.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.news.games.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.base.service.ForumService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Date;

public class InboxAndFormsTest extends AppTestBase {

	/**
	 * Section 7 is the inbox, which fills the content frame itself rather than a topic frame, so
	 * showSection returns null here. The box is therefore taken from the content frame before
	 * waiting on its load.
	 */
	static ForumConversationBoxFragment inbox(MainActivity main) throws InterruptedException {
		showSection(main, 7);
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFinished(box.loadTask);
		return box;
	}

	/**
	 * Builds a fresh row from the adapter instead of reading a laid-out child, so rows outside the
	 * visible area can be checked too.
	 */
	static View row(ForumConversationBoxFragment box, int index) {
		return box.adapter.getView(index, null, box.listView);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static SimpleDraweeView icon(View row) {
		return row.findViewById(R.id.usericon);
	}

	/**
	 * Calls the fragment's menu handler directly with a RoboMenuItem carrying only the id, without
	 * going through the toolbar.
	 */
	static void menu(Fragment fragment, int id) {
		fragment.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/**
	 * Selecting the last row and letting a layout pass run fires the list's scroll listener, which
	 * may start the next page's load. waitFinished then waits on whichever task is current.
	 */
	static void scrollToEnd(ForumConversationBoxFragment box) throws InterruptedException {
		box.listView.setSelection(box.listView.getCount() - 1);
		waitFor(() -> true); // a layout pass, which calls the scroll listener
		waitFinished(box.loadTask);
	}

	/**
	 * A missing module extra would read as the default 0 and fail against MODULE_ID 1.
	 */
	static ForumFormActivity form(Class<? extends ForumFormActivity> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals(MODULE_ID, intent.getLongExtra("ARG_MODULE_ID", 0));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Values fill the fields in fieldIds order, so callers pass them in that order. The toast
	 * count is taken first so that an earlier toast cannot end the wait. The wait ends when the
	 * form finishes or shows a new toast.
	 */
	static void send(ForumFormActivity form, int button, String... values) throws InterruptedException {
		int toasts = ShadowToast.shownToastCount();
		for (int i = 0; i < values.length; i++) {
			((EditText) form.findViewById(form.fieldIds[i])).setText(values[i]);
		}
		form.findViewById(button).performClick();
		waitFor(() -> form.isFinishing() || ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void inboxListsTheFirstPageOfTheUsersConversations() throws Exception {
		signIn("alice");
		ForumConversationBoxFragment box = inbox(startMain());
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		// The signed-in user has two conversations, and both fit on the first page.
		assertEquals(2, box.adapter.getCount());
		View row = row(box, 0);
		assertEquals("Avatar question", text(row, R.id.conversationtitle));
		assertEquals("Carol", text(row, R.id.conversationauthor));
		Date sent = Date.from(Instant.parse("2026-01-09T08:00:00Z"));
		// A conversation from an earlier day shows its date in the user's date format, while one
		// sent today shows a clock time, as the new-conversation test checks.
		assertEquals(DateFormat.getDateFormat(box.getActivity()).format(sent), text(row, R.id.conversationtime));
		// This author's row gets no image controller and falls back to the light default avatar
		// drawable.
		assertNull(icon(row).getController());
		assertEquals(R.drawable.default_avatar_light, shadowOf(icon(row).getDrawable()).getCreatedFromResId());
		assertEquals("Meetup plans", text(row(box, 1), R.id.conversationtitle));
		assertEquals("Bob", text(row(box, 1), R.id.conversationauthor));
	}

	@Test
	public void inboxFailureToastsTheServersMessageElseTheStandardError() throws Exception {
		ForumConversationBoxFragment box = inbox(startMain());
		// Signed out, the server's own message is toasted, and the empty view replaces the list.
		assertEquals("Sign in to read your conversations", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.emptyView.getVisibility());
		assertEquals(View.GONE, box.listView.getVisibility());
		// A service whose requests the test expects to fail gives no server message, so the
		// refresh toasts the standard error text.
		appContext.forumService = new ForumService("http://127.0.0.1:1");
		menu(box, R.id.menu_refresh);
		waitFinished(box.loadTask);
		assertEquals(appContext.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inboxLoadsPagesWhileFullAndRefreshesFromPageZero() throws Exception {
		signIn("alice");
		// Nineteen new conversations plus the two seeded ones make 21, one more than the first
		// page of 20.
		for (int i = 0; i < 19; i++) {
			appContext.forumService.newConversation(MODULE_ID, "bob", "Note " + i, "Hi");
		}
		ForumConversationBoxFragment box = inbox(startMain());
		assertEquals(20, box.adapter.getCount());
		ForumService service = appContext.forumService;
		// The next page's load fails: the error is toasted, but the 20 loaded rows stay and the
		// empty view stays hidden.
		appContext.forumService = new ForumService("http://127.0.0.1:1");
		scrollToEnd(box);
		assertEquals(appContext.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		assertEquals(View.GONE, box.emptyView.getVisibility());
		touch(box.listView, box.footerView);
		appContext.forumService = service;
		scrollToEnd(box);
		// The second page holds just one conversation, so the list is no longer full. The footer
		// is removed, and scrolling again starts no new task, which the assertSame check confirms.
		assertEquals(21, box.adapter.getCount());
		assertEquals(0, box.listView.getFooterViewsCount());
		ForumConversationBoxFragment.LoadConversationsTask last = box.loadTask;
		scrollToEnd(box);
		assertSame(last, box.loadTask);
		appContext.forumService.newConversation(MODULE_ID, "carol", "Latest", "Hi");
		// Refresh restarts from page zero: the first page holds 20 again with the newest
		// conversation on top, and paging then reaches all 22.
		menu(box, R.id.menu_refresh);
		waitFinished(box.loadTask);
		assertEquals(20, box.adapter.getCount());
		assertEquals("Latest", text(row(box, 0), R.id.conversationtitle));
		scrollToEnd(box);
		assertEquals(22, box.adapter.getCount());
	}

	@Test
	public void tappingAConversationOpensItsPage() throws Exception {
		signIn("alice");
		MainActivity main = startMain();
		ForumConversationBoxFragment box = inbox(main);
		// The click records the chosen conversation in forumState before the VIEW intent for its
		// page is started.
		box.listView.performItemClick(null, 2, 0);
		assertEquals("1", appContext.forumState.conversation.id);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1:8089/conversation/1", page.getDataString());
	}

	@Test
	public void newConversationReturnsOneAndTheInboxReloadsWithIt() throws Exception {
		signIn("alice");
		MainActivity main = startMain();
		ForumConversationBoxFragment box = inbox(main);
		menu(box, R.id.menu_new_conversation);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The form is started for a result, and delivering result code 1 back to the main activity
		// is what makes the inbox reload.
		assertEquals(8, started.requestCode);
		ForumFormActivity form = form(ForumNewConversationActivity.class, started.intent);
		send(form, R.id.send, "carol", "Lunch", "Noon?");
		assertEquals(1, shadowOf(form).getResultCode());
		shadowOf(main).receiveResult(started.intent, 1, null);
		waitFinished(box.loadTask);
		assertEquals(3, box.adapter.getCount());
		View row = row(box, 0);
		assertEquals("Lunch", text(row, R.id.conversationtitle));
		assertEquals("Alice", text(row, R.id.conversationauthor));
		// Sent today, so the time column shows a clock time such as "9:05" or "9:05 AM" rather
		// than a date.
		assertTrue(text(row, R.id.conversationtime).matches("\\d{1,2}:\\d\\d\\D*"));
		PipelineDraweeController avatar = (PipelineDraweeController) icon(row).getController();
		// Comparing image requests checks the avatar URI without loading the image.
		assertTrue(avatar.isSameImageRequest(Fresco.newDraweeControllerBuilder().setUri("http://127.0.0.1:8089/avatar/alice.png").build()));
	}

	@Test
	public void signInChecksThePasswordAndSavesTheCredentials() throws Exception {
		MainActivity main = startMain();
		// Signed out, asking for a new conversation opens the sign-in form with a plain start
		// rather than a start for result.
		menu(inbox(main), R.id.menu_new_conversation);
		ForumFormActivity form = form(ForumSignInActivity.class, shadowOf(main).getNextStartedActivity());
		// Another user's password is refused: the form stays open and the module stays signed out.
		send(form, R.id.sign_in, "alice", "bob-pass");
		assertEquals("Incorrect user name or password", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		assertFalse(form.moduleData.isSignedIn());
		send(form, R.id.sign_in, "alice", "alice-pass");
		assertEquals(1, shadowOf(form).getResultCode());
		assertTrue(form.moduleData.isSignedIn());
		// A fresh service holds no session. The new main activity must therefore sign in again
		// from the saved credentials before the inbox can list both conversations.
		appContext.forumService = new ForumService(appContext.forumService.url);
		MainActivity next = startMain();
		waitFor(() -> appContext.forumService.getForumManager(MODULE_ID).isSignedIn());
		assertEquals(2, inbox(next).adapter.getCount());
	}

	@Test
	public void newTopicPostsIntoTheForumAndTheListReloadsWithIt() throws Exception {
		MainActivity main = startMain();
		ForumBrowseFragment browse = browse(main);
		// Row 1 of the root forum list is the forum the new topic goes into; clicking it opens
		// that forum's topic list.
		assertEquals("News", browse.children.get(1).name);
		browse.listView.performItemClick(null, 1, 0);
		waitFor(() -> topicList(main) != null);
		ForumTopicFragment list = topicList(main);
		waitFinished(list.loadTask);
		// Pressed while signed out, the button opens the sign-in form instead of the topic form.
		list.fab.performClick();
		assertEquals(ForumSignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		signIn("alice");
		menu(list, R.id.menu_new_thread);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The topic form is given the id of the forum being browsed.
		assertEquals("4", started.intent.getStringExtra("ARG_FORUM_ID"));
		ForumFormActivity form = form(ForumNewTopicActivity.class, started.intent);
		// A subject of a single space is refused with a toast and the form stays open, so
		// whitespace alone counts as empty.
		send(form, R.id.post, " ", "Sunday at noon");
		assertEquals("The subject is empty", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		send(form, R.id.post, "Picnic", "Sunday at noon");
		assertEquals(1, shadowOf(form).getResultCode());
		shadowOf(main).receiveResult(started.intent, 1, null);
		waitFinished(list.loadTask);
		// The reloaded list holds four topics, with the new one first.
		assertEquals(4, list.adapter.getCount());
		assertEquals("Picnic", list.adapter.getItem(0).title);
	}
}
