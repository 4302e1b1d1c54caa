/*
 * Shows one level of the forum tree inside ForumRootFragment's browse frame. When the view is
 * created, LoadForumsTask fetches the module info and the session off the main thread, at most
 * once per module. It then keeps only the forums whose parentId matches this fragment's forum id.
 * A row click goes through openForum, which pushes either a deeper level or a topic list onto the
 * parent manager's back stack, so Back returns one level at a time.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.news.games.app.R;
import com.wellaren.context.ApplicationContext;

import core.base.constants.ForumConstants;
import core.base.data.forum.ForumInfo;
import core.base.data.forum.ForumManager;
import core.base.support.BackgroundTask;
import core.base.util.ErrorLogger;

import java.util.ArrayList;

/**
 * Lists the child forums of ForumId ("-1": the top forums). A category or a forum with child forums
 * opens a deeper ForumBrowseFragment, any other forum a ForumTopicFragment in Browse mode.
 */
public class ForumBrowseFragment extends Fragment {
	public ApplicationContext appContext;
	public String forumId;
	public long moduleId;
	public ForumManager moduleData;
	public ListView listView;
	public TextView emptyView;
	/**
	 * This is the adapter's backing list. It is refilled in place, so the adapter shows the new
	 * rows after notifyDataSetChanged.
	 */
	public final ArrayList<ForumInfo> children = new ArrayList<ForumInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_browse, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		// These keys, "ForumId" and "ModuleId", are the ones ForumRootFragment and openForum set.
		// They differ from the ARG_ keys used by the topic list.
		forumId = getArguments().getString("ForumId");
		moduleId = getArguments().getLong("ModuleId");
		moduleData = appContext.forumService.getForumManager(moduleId);
		emptyView = view.findViewById(R.id.empty);
		listView = view.findViewById(R.id.list);
		int rowLayout = appContext.themeService.isDarkTheme() ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
		// ArrayAdapter puts each ForumInfo's toString, which is its name, into the row's title
		// view.
		listView.setAdapter(new ArrayAdapter<ForumInfo>(getActivity(), rowLayout, R.id.title, children));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openForum(children.get(position));
			}
		});
		// The progress view stays visible until onPostExecute hides it, whether the load succeeds
		// or fails.
		view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		new LoadForumsTask().execute();
	}

	public void openForum(ForumInfo forum) {
		// A forum counts as having children when any loaded forum names it as its parent. Rows
		// exist only after a successful load, so forums is filled by then.
		boolean hasChildren = false;
		for (ForumInfo child : moduleData.forums) {
			hasChildren |= forum.id.equals(child.parentId);
		}
		Bundle args = new Bundle();
		Fragment fragment;
		// The parent manager is the one that added this fragment, so both replacements and their
		// back stack entries stay inside ForumRootFragment.
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		if (forum.isCategory || hasChildren) {
			fragment = new ForumBrowseFragment();
			args.putString("ForumId", forum.id);
			args.putLong("ModuleId", moduleId);
			// Replacing this fragment in its own frame, with a back stack entry, lets Back bring
			// this level back.
			transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
		} else {
			// The topic list lies under the browse frame, so this fragment is hidden until Back.
			fragment = new ForumTopicFragment();
			args.putString("ARG_FORUM_ID", forum.id);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", ForumConstants.ForumDisplayMode.Browse);
			transaction.hide(this).replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
		}
		fragment.setArguments(args);
		transaction.addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/** Loads the forums, and the session with the saved credentials, once per module. */
	public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {

		@Override
		public Boolean doInBackground(Void... args) {
			try {
				// Each null check skips a load that an earlier task already finished, so deeper
				// browse levels reuse the module's data.
				if (moduleData.moduleInfo == null) {
					appContext.forumService.loadModuleInfo(moduleId);
				}
				if (moduleData.session == null) {
					if (!appContext.forumService.isAuthenticated()) {
						// On the first run there are no saved credentials, so both values are null
						// and requests go out as a guest.
						appContext.forumService.authenticate(appContext.credentialService.getAuthToken(moduleData),
								appContext.credentialService.getSecret(moduleData));
					}
					appContext.forumService.loadSession(moduleId);
				}
				return true;
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				// Any failure is logged and returns false. Whatever was stored before the failure
				// stays, and the next task retries only the parts still null.
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The task can finish after the fragment has been detached or its view destroyed.
			// Touching views then would fail, so it returns early.
			if (!isAdded() || getView() == null) {
				return;
			}
			getView().findViewById(R.id.progress).setVisibility(View.GONE);
			if (!result) {
				Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
			} else {
				// The list is cleared first so a repeated load cannot duplicate rows. With forum
				// id "-1" the filter keeps the top forums.
				children.clear();
				for (ForumInfo forum : moduleData.forums) {
					if (forumId.equals(forum.parentId)) {
						children.add(forum);
					}
				}
				((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
			}
			// After a failure the children keep their earlier contents, so the empty text shows
			// only if nothing has loaded yet.
			emptyView.setVisibility(children.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
