/*
 * Hosts a single ForumTopicFragment in Search mode for the query and module id taken from the
 * intent. A topic picked in the list opens its web page through the same path MainActivity uses.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.news.games.app.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import core.base.constants.ForumConstants;

/**
 * Lists the topics that match ARG_SEARCH_QUERY (ForumTopicFragment in Search mode).
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		// The frame needs this id so that, after the activity is recreated, the fragment manager
		// can put the restored fragment back into it.
		content.setId(R.id.content_frame);
		setContentView(content);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		getSupportActionBar().setTitle(query);
		// On recreation the fragment manager restores the earlier fragment, so adding one here
		// again would stack a second list over it.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			// A missing module id extra falls back to 0.
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			args.putString("ARG_SEARCH_QUERY", query);
			args.putSerializable("ARG_DISPLAY_MODE", ForumConstants.ForumDisplayMode.Search);
			Fragment fragment = new ForumTopicFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
	}

	@Override
	public void onForumTopicSelected(Long moduleId, String forumId, String topicId) {
		// openTopicPage reads its title and announcement flag from forumState.selectedItem, not
		// from these arguments.
		MainActivity.openTopicPage(this, moduleId, forumId, topicId);
	}
}
