/*
 * Checks the main window under Robolectric: its section strip and layout, toolbar hiding on
 * scroll, search paging, theme colours, menu rules, and screen tracking. Helpers click list rows
 * and wait for any topic list's load, and they synthesise a vertical drag. They also read private
 * toolbar and drawable fields through ReflectionHelpers to get the title view and the tint
 * actually applied.
 */
package com.wellaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.news.games.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.base.constants.ForumConstants.ForumDisplayMode;
import core.base.support.ColorAdjuster;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MainWindowTest extends AppTestBase {

	/**
	 * Runs one second of main-looper time, so delayed posts and animations queued within that
	 * second run.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * The same rounding as DensityUtils: 54dp at density 1.5 gives 81px.
	 */
	static int dp(View v, int dp) {
		return Math.round(dp * v.getResources().getDisplayMetrics().density);
	}

	/**
	 * Returns the topic list now shown, after waiting on its load, or null when the click opened
	 * something else.
	 */
	static ForumTopicFragment click(MainActivity a, ListView list, int position) throws InterruptedException {
		list.performItemClick(list.getChildAt(position), position, 0);
		idle();
		ForumTopicFragment f = topicList(a);
		if (f != null) waitFinished(f.loadTask);
		return f;
	}

	/**
	 * The drag is split into ten equal moves 10ms apart using integer steps: from 400 to 100 the
	 * moves land at 370, 340 and so on down to 100.
	 */
	static void swipe(View v, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		int x = v.getWidth() / 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, toY, 0));
		idle();
	}

	/**
	 * The icon's tint is kept in a private field of its drawable state, so it is read by
	 * reflection; the default colour is the one drawn.
	 */
	static int tint(MenuItem item) {
		return ((ColorStateList) ReflectionHelpers.getField(item.getIcon().getConstantState(), "mTint")).getDefaultColor();
	}

	/**
	 * The toolbar's title view is private, so its text colour can only be read this way.
	 */
	static TextView title(MainActivity a) {
		return ReflectionHelpers.getField(a.toolbar, "mTitleTextView");
	}

	/**
	 * Assumes the row's background is a plain colour drawable; any other drawable fails the cast.
	 */
	static int background(View row) {
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void sectionsShowTheirScreensUnderToolbarAndStrip() throws Exception {
		signIn("alice");
		MainActivity a = startMain();
		String names = "";
		for (int i = 0; i < a.sections.getChildCount(); i++) {
			names += ((TextView) a.sections.getChildAt(i)).getText() + "|";
		}
		// Eight sections in this order: later tests rely on index 4 being Timeline and index 7
		// being Inbox.
		assertEquals("Forums|Subscribed|Participated|Unread|Timeline|Started by me|Replied by me|Inbox|", names);
		View content = a.findViewById(R.id.content_frame);
		// The content frame is its parent's first child, so the toolbar and strip are drawn over
		// it.
		assertEquals(0, ((ViewGroup) content.getParent()).indexOfChild(content));
		assertEquals(a.toolbar.getBottom(), a.sectionsStrip.getTop());
		assertEquals(dp(content, 50), a.sectionsStrip.getHeight());
		// The Forums section opens at forum id "-1", whose first child is Community.
		assertEquals("-1", browse(a).forumId);
		assertEquals("Community", browse(a).children.get(0).name);

		ForumTopicFragment subscribed = showSection(a, 1);
		assertTrue(a.sections.getChildAt(1).isSelected());
		assertEquals(ForumDisplayMode.Subscribed, subscribed.displayMode);
		// The header reserves the toolbar's height plus 54dp, so the first row starts below the
		// bars.
		assertEquals(a.toolbar.getHeight() + dp(content, 54), subscribed.headerView.getHeight());
		ViewGroup frames = (ViewGroup) subscribed.getParentFragment().getView();
		// Inside the section, the browse frame comes after the topic frame, so it is drawn above
		// it.
		assertTrue(frames.indexOfChild(a.findViewById(R.id.forum_browse_root_frame)) > frames.indexOfChild(a.findViewById(R.id.forum_topic_root_frame)));
		// Clicking row 1 of the Subscribed list opens that forum in Browse mode.
		ForumTopicFragment news = click(a, subscribed.listView, 1);
		assertEquals(ForumDisplayMode.Browse, news.displayMode);
		assertEquals("Community meetup", news.adapter.getItem(0).title);

		// The inbox replaces the whole content frame, so no topic list is found and the toolbar
		// gains a navigation icon. Pressing that icon returns to Forums and removes the icon
		// again.
		assertNull(showSection(a, 7));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ForumConversationBoxFragment);
		assertNotNull(a.toolbar.getNavigationIcon());
		((View) ReflectionHelpers.getField(a.toolbar, "mNavButtonView")).performClick();
		assertEquals("Community", browse(a).children.get(0).name);
		assertTrue(a.sections.getChildAt(0).isSelected());
		assertNull(a.toolbar.getNavigationIcon());
	}

	@Test
	public void scrollingUpHidesButtonToolbarAndSectionsAndDownShowsThem() throws Exception {
		MainActivity a = startMain();
		// The first click goes one level down the browse list, and the second opens forum "2".
		click(a, browse(a).listView, 0);
		ForumTopicFragment general = click(a, browse(a).listView, 0);
		assertEquals("2", general.forumId);
		assertFalse(general.fab.isHidden());

		// Dragging the finger up hides the button and slides the toolbar and strip up by their own
		// bottoms, fully off screen.
		swipe(general.listView, 400, 100);
		assertTrue(general.fab.isHidden());
		assertFalse(a.isToolbarShown());
		assertEquals(-a.toolbar.getBottom(), a.toolbar.getTranslationY(), 0);
		assertEquals(-a.sectionsStrip.getBottom(), a.sectionsStrip.getTranslationY(), 0);

		// Dragging back down reverses both, returning the translations to zero.
		swipe(general.listView, 100, 400);
		assertFalse(general.fab.isHidden());
		assertTrue(a.isToolbarShown());
		assertEquals(0, a.toolbar.getTranslationY(), 0);
		assertEquals(0, a.sectionsStrip.getTranslationY(), 0);
	}

	@Test
	public void searchOpensTheMatchingTopicsPaged() throws Exception {
		MainActivity a = startMain();
		browse(a);
		ForumTopicFragment timeline = showSection(a, 4);
		assertTrue(timeline.searchItem.isVisible());
		assertTrue(a.findViewById(R.id.app_bar_search).isShown());
		// Clicking the search view expands the menu item's action view; submitting the query then
		// starts the search activity.
		a.findViewById(R.id.app_bar_search).performClick();
		assertTrue(timeline.searchItem.isActionViewExpanded());
		timeline.searchView.setQuery("general TOPIC", true);
		Intent intent = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());

		ForumSearchActivity s = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
		ForumTopicFragment results = (ForumTopicFragment) s.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFinished(results.loadTask);
		assertEquals(ForumDisplayMode.Search, results.displayMode);
		// Results come in pages of 20 with the highest-numbered match first. Scrolling to the end
		// loads the last 5, so the mixed-case query matched all 25 topics.
		assertEquals(20, results.adapter.getCount());
		assertEquals("General topic 25", results.adapter.getItem(0).title);
		results.listView.setSelection(results.listView.getCount() - 1);
		waitFor(() -> results.adapter.getCount() == 25);
	}

	@Test
	public void darkThemePicksDarkRowsAndColours() throws Exception {
		// The theme is set before the activity starts, since the screens read it when they are
		// built.
		appContext.themeService.darkTheme = true;
		appContext.themeService.themeConfig.ActionBarBgColor = "#3F51B5";
		MainActivity a = startMain();
		assertEquals(a.getColor(R.color.card_dark), background(browse(a).listView.getChildAt(0)));
		ForumTopicFragment timeline = showSection(a, 4);
		assertEquals(R.layout.forum_topic_item_card_dark, timeline.adapter.layoutResId);
		assertEquals(a.getColor(R.color.card_dark), background(timeline.listView.getChildAt(1)));
		assertEquals(0xFFFF5722, timeline.fab.getColorNormal());
		// The button's pressed colour is its normal colour darkened by 0.2 through ColorAdjuster.
		assertEquals(ColorAdjuster.adjust(0xFFFF5722, 0.2), timeline.fab.getColorPressed());
		// On the dark action bar colour, the menu icons, the title and the search text all turn
		// white.
		assertEquals(Color.WHITE, tint(a.toolbar.getMenu().findItem(R.id.menu_refresh)));
		assertEquals(Color.WHITE, title(a).getCurrentTextColor());
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.app_bar_search)).getCurrentTextColor());
	}

	@Test
	public void menuRulesForGuestsSearchModeOneAndLightTheme() throws Exception {
		// Search display mode 1, together with guest search turned off, hides the search item and
		// its bar view for a signed-out user.
		appContext.configService.searchDisplayMode = 1;
		MainActivity a = startMain();
		assertEquals(a.getColor(R.color.card_light), background(browse(a).listView.getChildAt(0)));
		// Changed after the activity starts but before Timeline is shown, so that section's menu
		// sees the change.
		appContext.forumService.getForumManager(MODULE_ID).moduleInfo.put("guestSearch", false);
		ForumTopicFragment timeline = showSection(a, 4);
		assertFalse(timeline.searchItem.isVisible());
		assertEquals(View.GONE, a.findViewById(R.id.app_bar_search).getVisibility());
		assertEquals(R.layout.forum_topic_item_card_light, timeline.adapter.layoutResId);
		// In the light theme, menu icons are tinted grey600 and the title is black.
		assertEquals(a.getColor(R.color.grey600), tint(a.toolbar.getMenu().findItem(R.id.menu_refresh)));
		assertEquals(Color.BLACK, title(a).getCurrentTextColor());
	}

	@Test
	public void topicListTracksItsScreenOnResume() throws Exception {
		MainActivity a = startMain();
		browse(a);
		showSection(a, 4);
		// Showing Timeline logs exactly one screen view under the Analytics tag; browsing Forums
		// before it logged none.
		assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
		assertEquals("screen FeedArticleView", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}
}
