package com.wellaren.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.news.games.app.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumRootFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.base.constants.ForumConstants;
import core.base.data.forum.ForumListItem;
import core.base.service.ForumService;
import core.base.support.ToolbarListener;
import core.base.util.ColorUtils;

import java.util.HashMap;

/**
 * The main window: a toolbar and, under it, a strip of sections, both over the content. Forums
 * browses from the top, the topic sections list topics in their display mode, and Inbox lists the
 * conversations.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener,
		ForumConversationBoxFragment.OnConversationSelectedListener, ToolbarListener {

	/** Each section's display mode; Forums (null) browses, and the last section is the inbox. */
	public static final ForumConstants.ForumDisplayMode[] SECTION_MODES = {null,
			ForumConstants.ForumDisplayMode.Subscribed, ForumConstants.ForumDisplayMode.Participated,
			ForumConstants.ForumDisplayMode.Unread, ForumConstants.ForumDisplayMode.Timeline,
			ForumConstants.ForumDisplayMode.StartedBy, ForumConstants.ForumDisplayMode.RepliedBy};

	public ApplicationContext appContext;
	public Toolbar toolbar;
	public View sectionsStrip;
	public ViewGroup sections;
	public boolean toolbarShown = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (ApplicationContext) getApplicationContext();
		appContext.toolbarListener = this;

		toolbar = findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(Color.parseColor(appContext.themeService.getThemeConfig().ActionBarBgColor));
		// The title and the search button take the colour that contrasts with the action bar, as the menu icons do.
		int textColor = ColorUtils.getContrastColor(appContext.themeService.getThemeConfig().ActionBarBgColor);
		toolbar.setTitleTextColor(textColor);
		((TextView) findViewById(R.id.app_bar_search)).setTextColor(textColor);
		setSupportActionBar(toolbar);

		sectionsStrip = findViewById(R.id.sections_strip);
		sections = findViewById(R.id.sections);
		String[] names = getResources().getStringArray(R.array.sections);
		for (int i = 0; i < names.length; i++) {
			final int section = i;
			Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
			button.setText(names[i]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showSection(section);
				}
			});
			sections.addView(button);
		}

		if (savedInstanceState == null) {
			showSection(0);
		}
	}

	/** Shows the section; the user sections take the user name and id from the session. */
	public void showSection(int section) {
		long moduleId = appContext.moduleService.getCurrentModule();
		Bundle args = new Bundle();
		args.putLong("ARG_MODULE_ID", moduleId);
		Fragment fragment;
		if (section >= SECTION_MODES.length) {
			fragment = new ForumConversationBoxFragment();
		} else {
			fragment = new ForumRootFragment();
			args.putSerializable("ARG_DISPLAY_MODE", SECTION_MODES[section]);
			HashMap<String, Object> session = appContext.forumService.getForumManager(moduleId).session;
			if (session != null) {
				args.putString("ARG_USER_NAME", (String) session.get("userName"));
				args.putString("ARG_USER_ID", (String) session.get("userId"));
			}
		}
		fragment.setArguments(args);
		// Only the inbox shows the Up arrow; it turns it on again when it is created.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		for (int i = 0; i < sections.getChildCount(); i++) {
			sections.getChildAt(i).setSelected(i == section);
			sections.getChildAt(i).setAlpha(i == section ? 1f : 0.6f);
		}
		// The inbox's spacer covers only the action bar, so the inbox starts below the section strip.
		findViewById(R.id.content_frame).setPadding(0, section >= SECTION_MODES.length ? sectionsStrip.getLayoutParams().height : 0, 0, 0);
		// The section is the primary navigation fragment, so Back pops its own back stack first.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
				.setPrimaryNavigationFragment(fragment).commit();
	}

	/** Up, shown by the inbox, goes back to the Forums section. */
	@Override
	public boolean onSupportNavigateUp() {
		showSection(0);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The inbox starts ForumNewConversationActivity from this activity with request code 8.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean isToolbarShown() {
		return toolbarShown;
	}

	public void hideToolbar(Animator.AnimatorListener listener) {
		toolbarShown = false;
		toolbar.animate().translationY(-toolbar.getBottom()).setListener(listener);
	}

	public void showToolbar(Animator.AnimatorListener listener) {
		toolbarShown = true;
		toolbar.animate().translationY(0).setListener(listener);
	}

	@Override
	public void onToolbarHidden() {
		sectionsStrip.animate().translationY(-sectionsStrip.getBottom());
	}

	@Override
	public void onToolbarShown() {
		sectionsStrip.animate().translationY(0);
	}

	@Override
	public void onForumTopicSelected(Long moduleId, String forumId, String topicId) {
		openTopicPage(this, moduleId, forumId, topicId);
	}

	/** Opens the web page of the topic in forumState.selectedItem. */
	public static void openTopicPage(Activity activity, long moduleId, String forumId, String topicId) {
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		ForumListItem item = appContext.forumState.selectedItem;
		String link = ForumService.buildShareText(appContext.forumService.getForumManager(moduleId), topicId, item.title, forumId, item.isAnnouncement);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		String link = appContext.forumService.getForumManager(moduleId).url + "/conversation/" + conversationId;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}
}
