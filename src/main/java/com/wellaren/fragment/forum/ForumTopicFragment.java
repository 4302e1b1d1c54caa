/*
 * Shows a paged, pull-to-refresh list of forum topics for one module, in a mode chosen by the
 * fragment arguments (browse a forum, subscribed, participated, unread, timeline, started or
 * replied by a user, search), with subscribed forums heading the list in subscribed mode.
 * onActivityCreated reads the arguments, builds the header spacer and loading footer, wires the
 * listeners and starts the first LoadTopicsTask. That task signs in and loads the session when
 * needed, fetches page page + 1 from the forum service, turns the topics into ForumListItem rows
 * and appends them to ForumTopicAdapter. Reaching the list's end starts the next page. The refresh
 * menu item, swipe refresh and a new topic coming back each reset page to -1 and hasMore to true,
 * then start a fresh task. The shared fields page, loading, hasMore, loadTask and adapter carry
 * the paging state, and headerCount converts list positions to adapter indexes.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.news.games.app.R;

import core.base.constants.ForumConstants;
import core.base.data.forum.ForumInfo;
import core.base.data.forum.ForumListItem;
import core.base.data.forum.ForumManager;
import core.base.data.forum.TopicInfo;
import core.base.service.ForumService;
import core.base.support.BackgroundTask;
import core.base.support.ColorAdjuster;
import core.base.support.MenuItemTinter;
import core.base.util.ColorUtils;
import core.base.util.DateUtils;
import core.base.util.DensityUtils;
import core.base.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The fragment is itself the listener for the search view, for the swipe refresh layout and for
 * the observable list's scroll callbacks, and each of those views is pointed at this instance when
 * it is set up.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

	/**
	 * Set in onCreate from the host activity's application context, and read by both tasks, the
	 * menus and the listeners.
	 */
	public ApplicationContext appContext;
	/**
	 * Non-null only when the host is MainActivity; only then does onUpOrCancelMotionEvent hide and
	 * show the toolbar.
	 */
	public MainActivity mainActivity;
	/**
	 * Read from ARG_MODULE_ID and passed to every forum service call and to each screen this
	 * fragment starts.
	 */
	public long moduleId;
	/**
	 * A blank spacer row that is added only under ForumSearchActivity or MainActivity, which is
	 * also when headerCount is 1.
	 */
	public View headerView;
	/**
	 * Added only while hasMore is true when the view is built, and removed once a load finds the
	 * last page.
	 */
	public View footerView;
	/**
	 * Created with the fragment and used by onRefresh to end the swipe indicator after a fixed
	 * delay.
	 */
	public final Handler handler = new Handler();

	/**
	 * Either 0 or 1. List positions count the header row and adapter indexes do not, so clicks and
	 * context menu positions subtract it and getChildViewAt calls add it back.
	 */
	public int headerCount;

	public ObservableListView listView;
	public TextView emptyView;
	/**
	 * The most recent load. It stays null until onActivityCreated starts the first one. The scroll
	 * listener and both refresh paths start a new task only once this one has finished, while
	 * onActivityResult cancels it instead.
	 */
	public LoadTopicsTask loadTask;

	/**
	 * Index of the last page loaded, where -1 means nothing is loaded. A task asks for page + 1
	 * and increments this only after a successful result, so after the first page it is 0 and the
	 * next task asks for page 1.
	 */
	public int page = -1;

	/**
	 * A page shorter than this ends paging: with 20 here, a result of 12 topics sets hasMore to
	 * false and removes the footer.
	 */
	public int pageSize = 20;

	public boolean loading = false;

	/**
	 * Cleared by a short page and by the StartedBy and RepliedBy modes, which fetch everything at
	 * once; both refresh paths and onActivityResult set it back to true.
	 */
	public boolean hasMore = true;

	/**
	 * Read from ARG_DISPLAY_MODE. It chooses which service query LoadTopicsTask runs, and only
	 * Browse shows the new-topic menu item and the floating button.
	 */
	public ForumConstants.ForumDisplayMode displayMode;

	/**
	 * Set only when the arguments hold ARG_FORUM_ID. It is used by the Browse queries and handed
	 * to the new-topic screen.
	 */
	public String forumId;

	/**
	 * Together with userName, it is sent to the Participated, StartedBy and RepliedBy queries.
	 */
	public String userId;

	public String userName;

	/**
	 * The host activity, cast in onAttach; openTopicItem reports the chosen topic through it.
	 */
	public ForumSelectionListener listener;

	/**
	 * Stays null until onCreateOptionsMenu runs; the app bar search button in onResume expands it.
	 */
	public MenuItem searchItem = null;
	/**
	 * Read from ARG_SEARCH_QUERY and used only by the Search mode query.
	 */
	public String searchQuery;

	/**
	 * Per-module state from the forum service. It holds the module info, the session, the sign-in
	 * flag and the forum list that openForumFragment scans.
	 */
	public ForumManager moduleData;

	/**
	 * Shown only in Browse mode. Scrolling up hides it and scrolling down shows it again.
	 */
	public FloatingActionButton fab;
	/**
	 * Created by the first successful load; later loads append to it, and a refresh clears it
	 * without replacing it.
	 */
	public ForumTopicAdapter adapter;
	public MultiSwipeRefreshLayout swipeRefresh;
	public SearchView searchView;

	/**
	 * Flips the subscription of the topic at an adapter index (header excluded). The item's flag
	 * changes before the server answers and is turned back only if the call fails.
	 */
	public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumService.ActionResult> {
		public ForumListItem item;
		public int position;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		/**
		 * Shows the progress bar and picks up the row before the background step runs, so
		 * doInBackground reads the item chosen here.
		 */
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();

			try {
				item = adapter.getItem(position);
				// Only topic rows carry a topic id to subscribe to, so a missing row or a forum
				// row cancels the task.
				if (item == null || item.type != ForumListItem.ItemType.Topic) {
					this.cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public ForumService.ActionResult doInBackground(Void... args) {
			ForumService.ActionResult result = null;
			try {
				if (item.isSubscribed) {
					item.isSubscribed = false;
					result = appContext.forumService.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.isSubscribed = true;
					result = appContext.forumService.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return result;
		}

		@Override
		public void onPostExecute(ForumService.ActionResult result) {

			fadeOutProgress();
			// A failure shows the service's message when it has one, and the generic error text
			// otherwise, through the application context, so it shows even after the fragment has
			// been detached. The flag and icon go back to what the server still holds.
			if (result == null || !result.success) {
				item.isSubscribed = !item.isSubscribed;
				adapter.notifyDataSetChanged();
				if (result != null && !TextUtils.isEmpty(result.message))
					Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(appContext, appContext.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Loads one page for the current display mode and appends it to the adapter, or creates the
	 * adapter on the first success. Its Boolean result is false only when an exception was thrown;
	 * a failure the service reports comes back through success instead.
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Sticky topics and announcements. They are fetched only for the first page in Browse mode
		 * and merged at the front of results.
		 */
		public List<TopicInfo> topics;
		public List<TopicInfo> announcements;
		/**
		 * The page itself. It is null when the mode matched no branch or a by-user query returned
		 * no page.
		 */
		public List<TopicInfo> results;
		/**
		 * Fetched only for the first page in Subscribed mode; each one becomes a forum row ahead
		 * of the topics.
		 */
		public List<ForumInfo> subscribedForums;

		/**
		 * Starts true. Only the StartedBy and RepliedBy branches copy it, with errorMessage, from
		 * the service page. When it is false, onPostExecute shows the message and leaves the rows
		 * as they were.
		 */
		public boolean success;
		public String errorMessage;

		public LoadTopicsTask() {
			this.success = true;
		}

		/**
		 * The spinner is shown only while the list is empty, so appending a later page does not
		 * cover rows already on screen.
		 */
		@Override
		public void onPreExecute() {
			loading = true;
			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
		}

		@Override
		public Boolean doInBackground(Void... args) {

			try {

				// Next page to request. The page field is changed only in onPostExecute, so with
				// page at -1 this asks for page 0.
				int p = page + 1;

				// Module info and session are fetched only when the manager holds none, so they
				// are loaded at most once until something clears them.
				if (moduleData.moduleInfo == null) {
					appContext.forumService.loadModuleInfo(moduleId);
				}

				if (moduleData.session == null) {
					// Authentication uses the token and secret that the credential service keeps
					// for this module, and it runs only when the forum service is not already
					// authenticated.
					if (!appContext.forumService.isAuthenticated()) {
						String authToken = appContext.credentialService.getAuthToken(moduleData);
						String secret = appContext.credentialService.getSecret(moduleData);

						appContext.forumService.authenticate(authToken, secret);
					}

					appContext.forumService.loadSession(moduleId);
				}

				if (displayMode == ForumConstants.ForumDisplayMode.Browse) {
					// On the first page, two extra lists are requested with the "TOP" and "ANN"
					// arguments; onPostExecute marks them sticky and announcement. The empty
					// argument fetches the ordinary page.
					if (p == 0) {
						topics = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "TOP");
						announcements = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "ANN");
					}

					results = appContext.forumService.getTopics(moduleId, forumId, p, pageSize, "");
				} else if (displayMode == ForumConstants.ForumDisplayMode.Subscribed) {
					results = appContext.forumService.getSubscribedTopics(moduleId, p, pageSize);

					// Subscribed forums are refreshed and read only with the first page, so they
					// head the list once and are not repeated on later pages.
					if (p == 0) {
						appContext.forumService.refreshSubscribedForums(moduleId);
						subscribedForums = appContext.forumService.getSubscribedForums(moduleId);
					}
				} else if (displayMode == ForumConstants.ForumDisplayMode.Participated) {
					results = appContext.forumService.getParticipatedTopics(moduleId, p, pageSize, userName, userId);
				} else if (displayMode == ForumConstants.ForumDisplayMode.Unread) {
					results = appContext.forumService.getUnreadTopics(moduleId, p, pageSize);
				} else if (displayMode == ForumConstants.ForumDisplayMode.Timeline) {
					results = appContext.forumService.getTimelineTopics(moduleId, p, pageSize);
				} else if (displayMode == ForumConstants.ForumDisplayMode.StartedBy) {
					// This local named page shadows the paging field, which stays unchanged. The
					// whole list comes in one call with no page index. A null page leaves results
					// null and success true, and hasMore is cleared so that scrolling asks for
					// nothing more.
					ForumService.ForumPage<List<TopicInfo>> page = appContext.forumService.getTopicsStartedBy(moduleId, userName, userId);
					if (page != null) {
						results = page.data;
						success = page.success;
						errorMessage = page.message;
					}
					hasMore = false;

				} else if (displayMode == ForumConstants.ForumDisplayMode.RepliedBy) {
					ForumService.ForumPage<List<TopicInfo>> page = appContext.forumService.getTopicsRepliedBy(moduleId, userName, userId);
					if (page != null) {
						results = page.data;
						success = page.success;
						errorMessage = page.message;
					}
					hasMore = false;

				} else if (displayMode == ForumConstants.ForumDisplayMode.Search) {
					results = appContext.forumService.searchTopics(moduleId, p, pageSize, searchQuery);
				}
			} catch (Exception ex) {
				// Any exception ends the load with false, which onPostExecute turns into the
				// generic error toast.
				ErrorLogger.logException(ex);
				return false;
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// loading is set in onPreExecute and cleared here, whatever the outcome. While it is
			// true, the scroll listener will not start another page.
			loading = false;
			try {
				// When the fragment is detached no view is touched and page is not advanced, so
				// the next task asks for the same page again.
				if (!isAdded()) return;

				// A reported failure keeps the rows already loaded visible, and shows the empty
				// view only when there are none.
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					fadeOutProgress();
					return;
				}

				if (result != null && result) {
					// When neither list came back, the empty view is shown and page stays as it
					// was, so a later load asks for the same page.
					if ((results == null && subscribedForums == null)) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					}

					// Incremented before the page == 0 test, so a value of 0 here means the first
					// page has just arrived: -1 becomes 0.
					page++;

					if (page == 0) {
						// Each non-deleted sticky topic is inserted at the front, then each
						// announcement, so announcements come first and each group ends up
						// reversed. Stickies A and B followed by announcement X give X, B, A, then
						// the ordinary topics.
						if (topics != null && topics.size() > 0) {
							for (TopicInfo topic : topics) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isSticky = true;
								results.add(0, topic);
							}
						}

						if (announcements != null && announcements.size() > 0) {
							for (TopicInfo topic : announcements) {
								if (topic.isDeleted) {
									continue;
								}
								topic.isAnnouncement = true;
								results.add(0, topic);
							}
						}
					}

					// Forum rows come first, then topic rows, in one list that becomes the
					// adapter's backing list or is appended to it.
					ArrayList<ForumListItem> items = new ArrayList<ForumListItem>();

					if (subscribedForums != null && subscribedForums.size() > 0) {
						for (ForumInfo forum : subscribedForums) {
							ForumListItem item = new ForumListItem();
							item.type = ForumListItem.ItemType.Forum;
							item.forumId = forum.id;
							item.forumName = forum.name;
							item.hasNew = forum.hasNewMessages;
							items.add(item);
						}
					}

					// Every topic is copied field by field into a row of type Topic. A new field
					// on TopicInfo shows in the list only if it is copied here.
					for (TopicInfo topic : results) {
						ForumListItem item = new ForumListItem();
						item.type = ForumListItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.hasNew = topic.hasNew;
						item.viewCount = topic.viewCount;
						item.authorDisplayName = topic.authorDisplayName;
						item.authorLoginName = topic.authorLoginName;
						item.authorUserId = topic.authorUserId;
						item.likeCount = topic.likeCount;
						item.lastPostTime = topic.lastPostTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canBan = topic.canBan;
						item.canClose = topic.canClose;
						item.canDelete = topic.canDelete;
						item.canStick = topic.canStick;
						item.canMove = topic.canMove;
						item.canApprove = topic.canApprove;
						item.canRename = topic.canRename;

						items.add(item);
					}

					// The card layout is chosen by theme once, when the adapter is created; later
					// pages reuse that adapter, and it is set on the list again if the list has
					// none.
					if (adapter == null) {

						if (appContext.themeService.isDarkTheme()) {
							adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new ForumTopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(items);
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}

					// With a page size of 20, a result of 7 topics means there is no next page, so
					// the footer is removed and the scroll listener stops loading.
					if (results.size() < pageSize) {
						hasMore = false;
					}

					if (!hasMore) {
						listView.removeFooterView(footerView);
					}

					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

					// After the first page, the list is scrolled back to the first row below the
					// header spacer.
					if (page == 0) {
						listView.setSelectionAfterHeaderView();
					}

					fadeOutProgress();
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					fadeOutProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		/**
		 * Nothing publishes progress, so this is left empty.
		 */
		@Override
		public void onProgressUpdate(Void... args) {
		}
	}

	/**
	 * One holder class serves both row kinds. Forum rows fill only forumIcon and forumNameView,
	 * and topic rows fill the rest.
	 */
	public class TopicViewHolder {

		public TextView titleView;

		public TextView authorView;

		public TextView replyCountView;

		public ImageView replyIcon;

		/**
		 * getView shows this when the reply count, view count and time are all visible, or when
		 * only the reply and view counts are.
		 */
		public ImageView breaker;

		public TextView likeCountView;

		public ImageView likeIcon;

		/**
		 * Follows the like count: shown with it and hidden when the count is zero.
		 */
		public ImageView breaker3;

		public TextView viewCountView;

		public ImageView viewIcon;

		/**
		 * getView shows this when all three of reply count, view count and time are visible, or
		 * when exactly two are and they are not the reply and view pair.
		 */
		public ImageView breaker2;

		public ImageView subscribeIcon;

		public SimpleDraweeView avatarView;

		public TextView shortContentView;

		public TextView timeView;

		public ImageView stickyIcon;

		public ImageView announcementIcon;

		public ImageView closedIcon;

		public RelativeLayout forumTitleLayout;

		public TextView forumTitleView;

		public TextView forumNameView;

		public ImageView forumIcon;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// The fragment needs arguments. Without them this line throws, the catch at the end
			// logs it, and the list is never set up.
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");

			// The current module is set before the manager is fetched, and moduleData must be set
			// before any load or menu reads it.
			appContext.moduleService.setCurrentModule(moduleId);

			moduleData = appContext.forumService.getForumManager(moduleId);

			// When this is absent, no branch in doInBackground matches, results stays null and the
			// empty view is shown.
			displayMode = (ForumConstants.ForumDisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View v = getView();

			emptyView = v.findViewById(R.id.empty);
			listView = v.findViewById(R.id.list);

			// The spacer reserves the action bar height plus 4 dp, or plus 54 dp under
			// MainActivity, at the top of the list, and it never shrinks below the action bar
			// height.
			headerCount = 0;
			if ((getActivity() instanceof ForumSearchActivity) || (getActivity() instanceof MainActivity)) {
				headerCount = 1;
				int defaultHeightDp = 4;
				if (getActivity() instanceof MainActivity) {
					defaultHeightDp = 50 + defaultHeightDp;
				}

				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtils.dpToPx(appContext, defaultHeightDp)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}

			// The scroll callbacks drive the floating button and the toolbar in
			// onUpOrCancelMotionEvent.
			listView.setScrollViewCallbacks(this);

			fab = v.findViewById(R.id.float_action_button);
			// An unparsable theme color is logged and the button keeps its default colors. The
			// pressed color is the normal color passed through ColorAdjuster with 0.2.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeService.getThemeConfig().FloatActionButtonBgColor));
				fab.setColorPressed(ColorAdjuster.adjust(Color.parseColor(appContext.themeService.getThemeConfig().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);

			}
			// fabVisible starts false and is set from the display mode in onCreateOptionsMenu,
			// which also shows or hides the button; this applies whatever value it holds now.
			if (fabVisible) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			// Signed-out users go to the sign-in screen. Signed-in users open the new-topic screen
			// with request code 4, the code onActivityResult checks.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (moduleData.isSignedIn() == false) {
						Intent intent = new Intent(appContext, ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(intent, 4);

					}
				}
			});

			// Both views stay hidden until a load or a finished earlier task decides which one to
			// show.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);

			registerForContextMenu(listView);

			if (appContext.themeService.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			// getItemAtPosition works on list positions that include the header, while the open
			// methods take adapter indexes. With headerCount 1, a tap at position 3 opens adapter
			// index 2.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view,
										int position, long id) {
					ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
					if (item.type == ForumListItem.ItemType.Forum) {
						ForumTopicFragment.this.openForumItem(position - headerCount);
					} else {
						ForumTopicFragment.this.openTopicItem(position - headerCount);
					}
				}
			});

			// Touching the list's last child, the footer included, starts the next page, but only
			// when nothing is loading and the earlier task has finished. For example, 15 + 6 == 21
			// items triggers a load. While loadTask is still null this never starts one; the
			// initial load below does.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
					// Load the next page once the end of the list is reached
					if (hasMore) {
						if (visibleItemCount > 0 && totalItemCount > 0
								&& (firstVisibleItem + visibleItemCount) == totalItemCount) {
							if (!loading
									&& loadTask != null
									&& loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new LoadTopicsTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// When the view is rebuilt after the last page was already loaded, hasMore is false
			// and no footer is added.
			if (hasMore) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				footerView = inflater.inflate(R.layout.footer_loading, listView, false);
				// Like the header spacer, the clickable footer handles its own taps, which hold no row.
				footerView.setClickable(true);
				listView.addFooterView(footerView);
			}

			// An existing task means this instance has loaded before, so its rows are reused
			// instead of fetched again. A finished task re-attaches the adapter and chooses the
			// list or the empty view by row count; an unfinished one shows its rows when it
			// completes.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Only request code 4, used by both new-topic launches, together with result code 1 triggers a
	 * reload. The adapter is cleared, paging restarts at page 0, and a new task runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				hasMore = true;

				// A page load still running would append to the cleared rows, so it is cancelled.
				if (loadTask != null) loadTask.cancel(true);
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// This makes sure that the host activity has implemented the callback interface
			// If not, it throws an exception
			listener = (ForumSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ForumSelectionListener");
		}
	}

	/**
	 * The guard lets only the fragment the user sees act on the item; others return false.
	 * Positions from the menu info include the header and are converted to adapter indexes.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				int itemId = item.getItemId();
				if (itemId == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position - headerCount);
					return true;
				} else if (itemId == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (itemId == R.id.menu_jump_to_original_post) {

					return true;
				} else if (itemId == R.id.menu_jump_to_first_unread) {

					return true;
				} else if (itemId == R.id.menu_jump_to_most_recent) {

					return true;
				} else {
					return super.onContextItemSelected(item);
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
				return super.onContextItemSelected(item);
			}

		}

		return false;
	}

	/**
	 * appContext is set here because onActivityCreated and the menus read it. setHasOptionsMenu
	 * makes the host call onCreateOptionsMenu for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		if (getActivity() instanceof MainActivity)
			mainActivity = (MainActivity) getActivity();

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * The item under the long press titles the menu, and the subscribe toggle is hidden for
	 * signed-out users. A long press on the header or footer gives an index outside the adapter;
	 * the exception is logged and no menu items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ForumListItem item = adapter.getItem(info.position - headerCount);
			if (item.title != null) {
				menu.setHeaderTitle(item.title);
			}
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem toggleSubscribe = menu.findItem(R.id.menu_toggle_subscribe);

			if (!moduleData.isSignedIn()) {
				toggleSubscribe.setVisible(false);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchItem = menu.findItem(R.id.menu_search);

			// The later checks decide the final state: the search item ends visible only when the
			// user is signed in or guest search is allowed, and the host is MainActivity, the only
			// case where its search view is set up.
			if (appContext.configService.getSearchDisplayMode() == 1) {
				searchItem.setVisible(true);
			}

			if (moduleData.isSignedIn() || moduleData.isGuestSearchAllowed()) {
				searchItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchItem.getActionView();
					setupSearchView();
					searchItem.setVisible(true);
				} else {
					searchItem.setVisible(false);
				}
			} else {
				searchItem.setVisible(false);
			}

			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			MenuItem postNewTopicItem = menu.findItem(R.id.menu_new_thread);

			// The new-topic item and the floating button both appear only in Browse mode, and
			// fabVisible keeps that choice for the scroll handler.
			postNewTopicItem.setVisible(displayMode == ForumConstants.ForumDisplayMode.Browse);

			fabVisible = displayMode == ForumConstants.ForumDisplayMode.Browse;
			if (fabVisible) {
				fab.show(false);
			} else {
				fab.hide(false);
			}

			// Icons are tinted white when white contrasts with the action bar background, otherwise grey.
			if (ColorUtils.getContrastColor(appContext.themeService.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshItem, R.color.white);
				postNewTopicItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, postNewTopicItem, R.color.white);
				searchItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshItem, R.color.grey600);
				postNewTopicItem.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, postNewTopicItem, R.color.grey600);
				searchItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchItem, R.color.grey600);
			}

			// The options menu never offers the subscribe toggle; it is reached only through a
			// row's context menu.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * New thread behaves like the floating button. Refresh runs only once the current task has
	 * finished. It clears the service's cached subscribed topics in Subscribed mode, empties the
	 * adapter, resets paging to page 0 and starts a new task.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.menu_new_thread) {
			if (moduleData.isSignedIn() == false) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
			return super.onOptionsItemSelected(item);
		} else if (i == R.id.menu_refresh) {
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (displayMode == ForumConstants.ForumDisplayMode.Subscribed) {
					appContext.forumService.clearSubscribedTopics(moduleId);
				}

				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}

				page = -1;
				hasMore = true;

				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Refresh is enabled every time the menu is shown.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The swipe indicator is stopped after 1000 ms whether or not the load has finished; the
	 * load's own progress bar shows the rest. While a task is still running, the swipe only shows
	 * the indicator.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			if (displayMode == ForumConstants.ForumDisplayMode.Subscribed) {
				appContext.forumService.clearSubscribedTopics(moduleId);
			}

			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}

			page = -1;
			hasMore = true;

			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}

	/**
	 * Each resume records the screen and wires the app bar search button to expand searchItem.
	 * That button is shown only when the search display mode is 2.
	 */
	@Override
	public void onResume() {
		super.onResume();

		appContext.analyticsService.trackScreen(ForumConstants.ScreenType.FeedArticleView);

		TextView searchBtn = getActivity().findViewById(R.id.app_bar_search);
		if (searchBtn != null) {
			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					searchItem.expandActionView();
				}
			});
			if (appContext.configService.getSearchDisplayMode() == 2) {
				searchBtn.setVisibility(View.VISIBLE);
			} else {
				searchBtn.setVisibility(View.GONE);
			}
		}

		setMenuVisibility(true);
	}

	/**
	 * Returning false leaves the SearchView's default close behavior in place.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * A submitted query opens ForumSearchActivity instead of filtering this list, and the expanded
	 * search field is collapsed. Returning true marks the query as handled.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(intent);

		if (searchItem != null && searchItem.isActionViewExpanded()) {
			searchItem.collapseActionView();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	/**
	 * Set only in onCreateOptionsMenu, where it becomes true for Browse mode; the scroll handler
	 * shows or hides the button only while it is true.
	 */
	public boolean fabVisible = false;

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Scrolling up hides the floating button and, under MainActivity, the toolbar; scrolling down
	 * brings them back. Each change is checked against the current state, so the toolbar listener
	 * is called only when the toolbar's state actually changes.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (fabVisible) {
				if (!fab.isHidden()) {
					fab.hide(true);
				}
			}

		} else if (scrollState == ScrollState.DOWN) {
			if (fabVisible) {
				if (fab.isHidden()) {
					fab.show(true);
				}
			}
		}

		if (mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown()) {
					mainActivity.hideToolbar(null);
					appContext.toolbarListener.onToolbarHidden();
				}
			} else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarShown()) {
					mainActivity.showToolbar(null);
					appContext.toolbarListener.onToolbarShown();
				}
			}
		}

	}

	/**
	 * The refresh spinner is offset by the action bar height plus 50 dp so it shows below that
	 * space. Both the list and the empty view are swipeable, so pulling works even when nothing
	 * has loaded.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int defaultHeight = getActionBarHeight();
		defaultHeight += DensityUtils.dpToPx(getContext(), 50.0F);
		swipeRefresh.setProgressViewOffset(false, start + defaultHeight, end + defaultHeight);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.themeService.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	/**
	 * Binds forum rows and topic rows with separate layouts. The view type is the row's item type
	 * ordinal, so the list passes each row a recycled view of its own kind.
	 */
	public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {
		public LayoutInflater inflater;

		public int layoutResId;

		public ApplicationContext appContext;

		/**
		 * ArrayAdapter keeps the given list as its backing store, so later addAll calls append to
		 * it. Rows are inflated from cardViewResId because getView never calls the superclass.
		 */
		public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumListItem> objects, int cardViewResId) {
			super(context, textViewResourceId, objects);
			appContext = (ApplicationContext) context.getApplicationContext();
			layoutResId = cardViewResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemViewType(int pos) {
			ForumListItem data = adapter.getItem(pos);
			return data.type.ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(final int position, View view,
							final ViewGroup parent) {
			// Each branch fills its holder the first time a view is created and then reuses it
			// through the view tag.
			if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
				try {
					TopicViewHolder holder;

					if (view == null) {

						if (appContext.themeService.isDarkTheme())
							view = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						else
							view = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);

						holder = new TopicViewHolder();
						holder.forumIcon = view.findViewById(R.id.icon);
						holder.forumNameView = view.findViewById(R.id.title);

						view.setTag(holder);
					} else {
						holder = (TopicViewHolder) view.getTag();
					}

					ForumListItem data = adapter.getItem(position);

					holder.forumNameView.setText(data.forumName);
					if (appContext.themeService.isDarkTheme()) {
						// When the module tracks unread posts, the user is signed in and the forum
						// has nothing new, the name and icon take the dimmer footer color; every
						// other case uses the title color.
						if (moduleData.tracksUnread() && moduleData.isSignedIn() && !data.hasNew) {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (moduleData.tracksUnread() && moduleData.isSignedIn() && !data.hasNew) {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			} else {
				try {
					TopicViewHolder holder;
					if (view == null) {
						view = inflater.inflate(layoutResId, null, false);

						holder = new TopicViewHolder();
						holder.titleView = view.findViewById(R.id.topictitle);
						holder.replyCountView = view.findViewById(R.id.reply_num);
						holder.replyIcon = view.findViewById(R.id.reply_icon);
						holder.breaker = view.findViewById(R.id.breaker);
						holder.likeCountView = view.findViewById(R.id.like_num);
						holder.likeIcon = view.findViewById(R.id.like_icon);
						holder.breaker3 = view.findViewById(R.id.breaker3);
						holder.viewCountView = view.findViewById(R.id.view_num);
						holder.viewIcon = view.findViewById(R.id.view_icon);
						holder.breaker2 = view.findViewById(R.id.breaker2);
						holder.subscribeIcon = view.findViewById(R.id.subscribe_icon);
						holder.authorView = view.findViewById(R.id.topicauthor);
						holder.shortContentView = view.findViewById(R.id.shortcontent);
						holder.timeView = view.findViewById(R.id.topictime);
						holder.avatarView = view.findViewById(R.id.usericon);
						holder.stickyIcon = view.findViewById(R.id.topic_sticky);
						holder.announcementIcon = view.findViewById(R.id.topic_ann);
						holder.closedIcon = view.findViewById(R.id.close);
						holder.forumTitleLayout = view.findViewById(R.id.forumtitle_lay);
						holder.forumTitleView = view.findViewById(R.id.forumtitle);
						view.setTag(holder);
					} else {
						holder = (TopicViewHolder) view.getTag();
					}

					ForumListItem data = adapter.getItem(position);

					if (appContext.themeService.isDarkTheme()) {
						// Topic titles follow the same rule: read topics get the footer color when
						// unread tracking applies and the user is signed in.
						if (moduleData.tracksUnread() && moduleData.isSignedIn() && !data.hasNew) {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						} else {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					} else {
						if (moduleData.tracksUnread() && moduleData.isSignedIn() && !data.hasNew) {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						} else {
							holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

					// The strike-through is set or cleared on every bind because a recycled view
					// keeps the paint flags of the row it showed before.
					if (data.isDeleted) {
						holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					holder.titleView.setText(data.title);

					if (appContext.themeService.isDarkTheme()) {
						holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					} else {
						holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author is the first non-null of display name, login name and user id, or
					// empty text when all three are null.
					String author = data.authorDisplayName;
					if (author == null) {
						author = data.authorLoginName;
					}

					if (author == null) {
						author = data.authorUserId;
					}

					if (author == null) {
						holder.authorView.setText("");
					} else {
						holder.authorView.setText(author);
					}

					// A count of zero hides both the number and its icon, and that visibility also
					// feeds the separator rule below.
					if (data.viewCount > 0) {
						holder.viewCountView.setText(String.valueOf(data.viewCount));
						holder.viewCountView.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCountView.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (data.replyCount > 0) {
						holder.replyCountView.setText(String.valueOf(data.replyCount));
						holder.replyCountView.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCountView.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (data.likeCount > 0) {
						holder.likeCountView.setText(String.valueOf(data.likeCount));
						holder.likeCountView.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breaker3.setVisibility(View.VISIBLE);
					} else {
						holder.likeCountView.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breaker3.setVisibility(View.GONE);
					}

					// The last post time is used, falling back to the post time. A time from today
					// shows only the time of day; any other day shows the date, both in the device
					// time zone.
					Date time = data.lastPostTime;
					if (time == null) {
						time = data.postTime;
					}
					if (time != null) {
						holder.timeView.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(time,
								new Date())) {
							holder.timeView.setText(DateUtils.formatTime(
									appContext, time, TimeZone.getDefault()));
						} else {
							holder.timeView.setText(DateUtils.formatDate(
									appContext, time, TimeZone.getDefault()));
						}
					} else {
						holder.timeView.setVisibility(View.VISIBLE);
						holder.timeView.setText("");
					}

					if (data.shortContent != null && data.shortContent.length() > 0) {
						holder.shortContentView.setText(data.shortContent);
						holder.shortContentView.setVisibility(View.VISIBLE);
					} else {
						holder.shortContentView.setVisibility(View.GONE);
					}

					// A non-empty URL is loaded into the drawee view; otherwise the theme's
					// default avatar is used.
					if (data.avatarUrl != null && data.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(data.avatarUrl);
						holder.avatarView.setImageURI(uri);
					} else {
						if (appContext.themeService.isDarkTheme()) {
							holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatarView.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (data.isClosed) {
						holder.closedIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closedIcon.setVisibility(View.GONE);
					}

					if (data.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (data.isAnnouncement) {
						holder.announcementIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announcementIcon.setVisibility(View.GONE);
					}

					// Both separators are reset and then shown by how many of reply count, view
					// count and time are visible. For example, replies 5, views 0 and a time give
					// a total of 2 without the reply and view pair, so only breaker2 shows.
					holder.breaker.setVisibility(View.GONE);
					holder.breaker2.setVisibility(View.GONE);

					int total = (holder.replyCountView.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (holder.viewCountView.getVisibility() == View.VISIBLE ? 1 : 0)
							+ (holder.timeView.getVisibility() == View.VISIBLE ? 1 : 0);
					if (total == 3) {
						holder.breaker.setVisibility(View.VISIBLE);
						holder.breaker2.setVisibility(View.VISIBLE);
					} else if (total == 2) {
						if (holder.replyCountView.getVisibility() == View.VISIBLE
								&& holder.viewCountView.getVisibility() == View.VISIBLE
								&& holder.timeView.getVisibility() == View.GONE) {
							holder.breaker.setVisibility(View.VISIBLE);
							holder.breaker2.setVisibility(View.GONE);
						} else {
							holder.breaker.setVisibility(View.GONE);
							holder.breaker2.setVisibility(View.VISIBLE);
						}
					}
					if (data.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			return view;
		}
	}

	/**
	 * Ties the search view to the host activity's searchable configuration when the search service
	 * is available, and routes submit and close to this fragment.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);

			searchView.setQueryHint(getString(R.string.search));

			// Get Search Manager and Searchable Info
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Passes "-1" as the parent forum id. Position is an adapter index, so the header has already
	 * been subtracted.
	 */
	public final void openForumItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			openForumFragment(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Only topic rows open. The item is stored in the application-wide forumState before the host
	 * listener receives the module, forum and topic ids.
	 */
	public final void openTopicItem(int position) {
		try {
			ForumListItem item = adapter.getItem(position);

			if (item == null) {
				return;
			}

			if (item.type != ForumListItem.ItemType.Topic) {
				return;
			}

			appContext.forumState.selectedItem = item;

			listener.onForumTopicSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * A category, or a forum that has child forums, opens ForumBrowseFragment in the browse frame;
	 * any other forum opens a new ForumTopicFragment in Browse mode in the topic frame. Both go
	 * through the parent fragment's child manager onto its back stack. commitAllowingStateLoss
	 * lets the commit run even after state is saved. Without a parent fragment the exception is
	 * logged and nothing opens.
	 */
	public void openForumFragment(Long moduleId, String forumId, String parentForumId) {
		try {
			ForumManager moduleData = appContext.forumService.getForumManager(moduleId);

			boolean isBrowse = false;

			// check if has children
			ForumInfo currentForum = appContext.forumService.getForum(moduleId, forumId);
			if (currentForum == null)
				return;

			// Only non-category forums are scanned: the forum counts as having children when any
			// forum in the module lists it as parent.
			if (!currentForum.isCategory) {
				for (ForumInfo findForum : moduleData.forums) {
					if (findForum.parentId.equals(forumId)) {
						isBrowse = true;
						break;
					}
				}
			}

			if ((currentForum.isCategory || isBrowse) && parentForumId != forumId) {
				Fragment browseFragment = new ForumBrowseFragment();
				Bundle args = new Bundle();

				// ForumId and ModuleId tell the browse fragment which forum's children to list
				args.putString("ForumId", forumId);
				args.putLong("ModuleId", moduleId);
				browseFragment.setArguments(args);

				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

				transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");

				// Commit the transaction
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			} else {
				Fragment topicFragment = new ForumTopicFragment();
				Bundle args = new Bundle();

				// The forum and module ids, and Browse mode, tell the topic fragment which topics to list
				args.putString("ARG_FORUM_ID", forumId);
				args.putLong("ARG_MODULE_ID", moduleId);
				args.putSerializable("ARG_DISPLAY_MODE", ForumConstants.ForumDisplayMode.Browse);
				topicFragment.setArguments(args);

				FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

				transaction.replace(R.id.forum_topic_root_frame, topicFragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");

				// Commit the transaction
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	public interface ForumSelectionListener {
		public void onForumTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Takes a list position, header included, and converts it to a child index. With the first
	 * visible position 10, index 12 gives child 2; positions off screen give null.
	 */
	public final View getChildViewAt(int index) {
		try {
			if (index < listView.getFirstVisiblePosition() || index > listView.getLastVisiblePosition()) {
				return null;
			}
			int wantedChild = index - listView.getFirstVisiblePosition();
			return listView.getChildAt(wantedChild);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
			return null;
		}
	}

	/**
	 * Sets the bar to GONE when the fade ends, so it stays hidden once the animation no longer
	 * applies.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Does nothing when the view is gone, so a task that finishes after the view is destroyed does
	 * not throw here.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				final ProgressBar progressBar = getView().findViewById(R.id.progress);
				Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeout.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(fadeout);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * When the fragment has no view, the lookup fails and the exception is only logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * The icon on the visible row changes at once, and the task then flips the item's flag and
	 * calls the server. getChildViewAt takes a list position, so headerCount is added back to the
	 * adapter index.
	 */
	public final void toggleSubscribe(int position) {

		try {
			final ForumListItem item = adapter.getItem(position);

			if (item.isSubscribed) {
				ImageView subscribeImage = getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
				subscribeImage.setVisibility(View.GONE);

			} else {
				ImageView subscribeImage = getChildViewAt(position + headerCount).findViewById(R.id.subscribe_icon);
				subscribeImage.setVisibility(View.VISIBLE);
			}

			ToggleSubscribeTask task = new ToggleSubscribeTask(position);
			task.execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	/**
	 * Only topic rows share. The subject is the title, and the text is the title, a blank line,
	 * then the text built by ForumService.buildShareText, all sent as plain text through a
	 * chooser.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);

			if (item == null) return;

			if (item.type != ForumListItem.ItemType.Topic) return;

			String shareContent = ForumService.buildShareText(moduleData, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
			sendIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + shareContent);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error ex) {
			ErrorLogger.logError(ex);
		}

	}

	/**
	 * Reads the actionBarSize dimension in pixels from the activity's theme, returning -1 when the
	 * theme does not set it, and recycles the TypedArray afterwards.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
		int indexOfActionBarSize = 0;
		TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
		int actionBarHeight = a.getDimensionPixelSize(indexOfActionBarSize, -1);
		a.recycle();
		return actionBarHeight;
	}
}
