package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.news.games.app.R;

/**
 * Holds a section's topic lists (forum_topic_root_frame) and forum browsing
 * (forum_browse_root_frame, above it). Without a display mode it browses from the top forums,
 * otherwise it lists the topics of its arguments.
 */
public class ForumRootFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_root, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		Bundle args = getArguments();
		if (args.getSerializable("ARG_DISPLAY_MODE") != null) {
			Fragment topics = new ForumTopicFragment();
			topics.setArguments(args);
			getChildFragmentManager().beginTransaction().add(R.id.forum_topic_root_frame, topics, "ForumTopicFragment").commit();
		} else {
			Fragment browse = new ForumBrowseFragment();
			Bundle browseArgs = new Bundle();
			browseArgs.putString("ForumId", "-1");
			browseArgs.putLong("ModuleId", args.getLong("ARG_MODULE_ID"));
			browse.setArguments(browseArgs);
			getChildFragmentManager().beginTransaction().add(R.id.forum_browse_root_frame, browse, "ForumBrowseFragment").commit();
		}
	}
}
