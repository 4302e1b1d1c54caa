/*
 * Shows a paged list of forum conversations for one forum module. More pages load in the
 * background and are appended when the user scrolls to the end. onActivityCreated reads the module
 * id, sets up the list with a header spacer and a loading footer, and starts the first
 * LoadConversationsTask. On success that task advances pageIndex, creates or extends the shared
 * adapter, and clears hasMore when a page comes back short. Refresh and a result from the
 * new-conversation screen reset paging before reloading. A row tap stores the conversation on the
 * application context and reports its id to the host activity.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.news.games.app.R;

import core.base.data.forum.ConversationPage;
import core.base.data.forum.ForumConversation;
import core.base.data.forum.ForumManager;
import core.base.util.ColorUtils;
import core.base.util.DateUtils;
import core.base.util.DensityUtils;
import core.base.util.ErrorLogger;
import core.base.service.ForumService;
import core.base.support.BackgroundTask;
import core.base.support.MenuItemTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Set in onAttach from the host activity, so the hosting activity must implement
     * OnConversationSelectedListener.
     */
    public OnConversationSelectedListener listener;
    public ConversationAdapter adapter;
    public ListView listView;
    public TextView emptyView;
    /**
     * Stays null until the first load starts; the scroll listener and the refresh item only start
     * another load once this one reports FINISHED.
     */
    public LoadConversationsTask loadTask;
    public ApplicationContext appContext;
    /**
     * Index of the last page loaded successfully; -1 means none yet, so the next request asks for
     * page 0.
     */
    public int pageIndex = -1;
    /**
     * Page size sent with every request; a page with fewer items than this is treated as the last
     * one.
     */
    public int pageSize = 20;
    /**
     * Cleared once a short page arrives, which stops scroll paging and removes the footer.
     */
    public boolean hasMore = true;
    public ForumManager forumModule;
    public long moduleId;
    public boolean loading = false;
    public View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext, or onCreate throws
        // ClassCastException.
        this.appContext = (ApplicationContext) this.getActivity()
                .getApplicationContext();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's XML layout parameters are not resolved
        // against the container.
        return inflater.inflate(R.layout.forum_conversation_box, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = this.getView();
        try {
            // Any failure in this setup, such as a missing action bar or missing arguments, is
            // logged by the catch at the end and leaves the remaining steps undone.
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // Bundle.getLong returns 0 when the key is absent, so a missing argument loads module
            // 0 rather than failing.
            moduleId = this.getArguments().getLong("ARG_MODULE_ID");
            forumModule = appContext.forumService.getForumManager(moduleId);

            // Setup empty view
            emptyView = view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeService.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            // Setup list view
            listView = view.findViewById(R.id.list);
            // The list stays hidden until a load decides whether there are rows to show or the
            // empty view instead.
            listView.setVisibility(View.GONE);

            // Spacer height is the action bar height plus 2dp; with a 56dp bar on a density-3
            // screen that is 168px + 6px = 174px.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    getActionBarHeight()
                            + DensityUtils.dpToPx(appContext, 2));
            // Header spacer so the first item is not hidden behind the action bar
            View paddingView = new View(getActivity());
            paddingView.setLayoutParams(params);
            paddingView.setMinimumHeight(getActionBarHeight());

            paddingView.setClickable(true);
            // The header occupies list position 0, so every row position seen by onItemClick is
            // one higher than its adapter index.
            listView.addHeaderView(paddingView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectItem(position);
                }

            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView,
                                                 int i) {
                }

                @Override
                public void onScroll(AbsListView absListView,
                                     int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible position is the last one in the list, footer
                    // included. Example: 20 rows plus header and footer give 22 items, and
                    // firstVisibleItem 15 with 7 visible reaches 22. A null or unfinished loadTask
                    // blocks it, so paging waits for the first load.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && !loading
                            && loadTask != null
                            && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                        loadTask = new LoadConversationsTask();
                        loadTask.execute();
                    }
                }
            });

            // On a later view creation after paging has ended, hasMore is false and no footer is
            // added.
            if (hasMore) {

                LayoutInflater inflater = LayoutInflater
                        .from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading,
                        listView, false);
                // Like the header spacer, the clickable footer handles its own taps, so a tap on it
                // does not reach onItemClick, which would map it past the adapter's last index.
                footerView.setClickable(true);
                listView.addFooterView(footerView);
            }

            // When the fragment's fields survive into a new view, a finished load's adapter is
            // reattached instead of fetching again. A load still running sets the adapter itself
            // in onPostExecute.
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
                // Only reached when no load has ever started for this fragment instance.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a clearer message so a host without the listener fails at attach time.
            throw new ClassCastException(activity.toString()
                    + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 8 is the one used when the new-conversation screen is launched from the
        // menu; only result code 1 triggers the reload.
        if (requestCode == 8 && resultCode == 1) {
            if (this.adapter != null) {
                this.adapter.clear();
                this.adapter.notifyDataSetChanged();
                this.listView.setVisibility(View.GONE);
                this.emptyView.setVisibility(View.GONE);
            }
            // Resetting to -1 makes the next load request page 0, and hasMore re-enables scroll
            // paging.
            pageIndex = -1;
            hasMore = true;
            // A page load still running would append to the cleared list, so it is cancelled.
            if (this.loadTask != null) this.loadTask.cancel(true);
            this.loadTask = new LoadConversationsTask();
            this.loadTask.execute();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onResume() {
        super.onResume();

        this.setMenuVisibility(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // The refresh item is enabled on every menu preparation, whether or not a load is running.
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem pencilItem = menu.findItem(R.id.menu_new_conversation);

            // When white contrasts best with the action bar background, the icons are tinted
            // white; otherwise they are tinted grey600.
            if (ColorUtils.getContrastColor(appContext.themeService
                    .getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(appContext, refreshItem,
                        R.color.white);

                pencilItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(appContext, pencilItem,
                        R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter
                        .tint(appContext, refreshItem,
                                R.color.grey600);

                pencilItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter
                        .tint(
                                appContext,
                                pencilItem,
                                R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_refresh: {
                // A refresh tap while a load is still running is ignored rather than cancelling
                // it.
                if (this.loadTask == null
                        || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        this.adapter.clear();
                        this.adapter.notifyDataSetChanged();
                        this.listView.setVisibility(View.GONE);
                        this.emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    hasMore = true;
                    this.loadTask = new LoadConversationsTask();
                    this.loadTask.execute();
                }
                break;
            }

            case R.id.menu_new_conversation: {
                // Signed-out users go to sign-in first. That activity is started without a result
                // code, so returning from it does not reload the list.
                if (!this.forumModule.isSignedIn()) {
                    Intent intent = new Intent(appContext,
                            ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", this.moduleId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(appContext,
                            ForumNewConversationActivity.class);
                    intent.putExtra("ARG_MODULE_ID", this.moduleId);
                    // Started through the activity with request code 8, matching the check in
                    // onActivityResult.
                    this.getActivity().startActivityForResult(intent, 8);
                }
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void selectItem(int position) {
        // Subtracting one skips the header. Tapping the first conversation gives position 1 and
        // reads adapter index 0.
        ForumConversation conversation = this.adapter
                .getItem(position - 1);
        // The conversation is placed in the shared forum state before the listener runs, so the
        // receiver can read the full object and not only its id.
        appContext.forumState.conversation = conversation;
        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void showLoadingIndicator() {
        try {
            // If the view is already gone, the lookup throws and the exception is only logged.
            ProgressBar loadingView = getView().findViewById(R.id.progress);
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void hideLoadingIndicator() {
        try {
            // The view can be gone when a load finishes after the fragment's view was destroyed.
            if (this.getView() != null) {
                final ProgressBar loadingView = this.getView()
                        .findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fade_out_fast);
                // The progress bar is set to GONE only when the fade ends, through
                // FadeOutListener.
                fadeOut.setAnimationListener(new FadeOutListener(loadingView));
                loadingView.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Cached in each row's tag so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public TextView authorView;
        public TextView titleView;
        public TextView contentView;
        public TextView timeView;
        public SimpleDraweeView iconView;
    }

    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public List<ForumConversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        public ConversationAdapter(Context context, int textViewResId,
                                   List<ForumConversation> conversations, int layoutResId) {
            // The superclass keeps textViewResId, but rows are built by the overridden getView
            // from layoutResId instead.
            super(context, textViewResId, conversations);
            this.appContext = (ApplicationContext) context
                    .getApplicationContext();
            // This is the same list given to the superclass, so addAll and clear on the adapter
            // change it, and getView reads the current rows through it.
            this.conversations = conversations;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder = null;
            try {

                if (rowView == null) {
                    // Inflated without a parent; the holder is created once per new row and stored
                    // in the tag.
                    rowView = inflater.inflate(layoutResId, null, false);

                    holder = new ViewHolder();
                    holder.authorView = rowView
                            .findViewById(R.id.conversationauthor);
                    holder.timeView = rowView
                            .findViewById(R.id.conversationtime);
                    holder.titleView = rowView
                            .findViewById(R.id.conversationtitle);
                    holder.contentView = rowView
                            .findViewById(R.id.shortcontent);

                    holder.iconView = rowView.findViewById(R.id.usericon);
                    rowView.setTag(holder);
                } else {
                    // A recycled row already carries its holder, so only the data binding below
                    // runs.
                    holder = (ViewHolder) rowView.getTag();
                }

                ForumConversation conversation = conversations
                        .get(position);

                String usericon = null;
                String author = null;
                // authorInfo maps an author key to a map that may hold icon_url and username.
                // username is stored as bytes and decoded with the platform default charset.
                if (conversation.authorInfo != null) {
                    if (conversation.authorInfo
                            .containsKey(conversation.author)) {
                        HashMap<String, Object> map = (HashMap<String, Object>) conversation.authorInfo
                                .get(conversation.author);
                        if (map.containsKey("icon_url"))
                            usericon = (String) map.get("icon_url");

                        if (map.containsKey("username"))
                            author = new String((byte[]) map.get("username"));
                    }

                    // Only a non-empty icon URL is loaded; otherwise a default avatar matching the
                    // current theme is shown.
                    if (usericon != null && usericon.length() > 0) {
                        Uri uri = Uri.parse(usericon);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);

                        // Passing the old controller lets Fresco reuse it when the row is
                        // recycled.
                        PipelineDraweeControllerBuilder controllerBuilder = builder.setAutoPlayAnimations(true).setOldController(holder.iconView.getController());
                        DraweeController controller = controllerBuilder.build();
                        holder.iconView.setController(controller);
                    } else {
                        if (this.appContext.themeService.isDarkTheme()) {
                            holder.iconView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.iconView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // Falls back to the raw author field when no decoded username was found.
                if (author == null) {
                    author = conversation.author;
                }
                // Author
                holder.authorView.setText(author);

                // Date
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only a time; older ones show a date, both in
                    // the device's default time zone.
                    if (DateUtils.isSameDay(conversation.date,
                            new Date())) {
                        holder.timeView
                                .setText(DateUtils.formatTime(this.appContext,
                                        conversation.date, TimeZone
                                                .getDefault()));
                    } else {
                        holder.timeView
                                .setText(DateUtils.formatDate(this.appContext,
                                        conversation.date, TimeZone
                                                .getDefault()));
                    }

                } else {
                    // Clearing the text keeps a recycled row from showing the previous
                    // conversation's time.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Text colours are reapplied on every bind, so they follow the theme setting at
                // bind time.
                if (this.appContext.themeService.isDarkTheme()) {
                    holder.titleView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_dark_title));
                    holder.timeView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_dark_footer));
                    holder.authorView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_dark_footer));
                    holder.contentView.setTextColor(this.appContext.getResources().getColor(
                            R.color.theme_dark_footer));

                } else {
                    holder.titleView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_light_title));
                    holder.timeView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_light_footer));
                    holder.authorView
                            .setTextColor(this.appContext
                                    .getResources()
                                    .getColor(R.color.theme_light_footer));
                    holder.contentView.setTextColor(this.appContext.getResources().getColor(
                            R.color.theme_light_footer));
                }

                // A null or empty title hides the title view entirely rather than showing a blank
                // line.
                if (conversation.title != null
                        && conversation.title.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                // Any binding failure is logged, and the row is still returned, possibly only
                // partly filled.
                ErrorLogger.logException(e);
            }
            return rowView;
        }
    }

    public interface OnConversationSelectedListener {
        /**
         * The module id is boxed as a Long when passed to the host.
         */
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    public class LoadConversationsTask extends
            BackgroundTask<Void, Void, ForumService.ForumPage<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // Hides the empty view and shows the spinner before the fetch starts.
            emptyView.setVisibility(View.GONE);
            showLoadingIndicator();
        }

        @Override
        public ForumService.ForumPage<ConversationPage> doInBackground(Void... params) {
            try {
                // pageIndex is only read here; it advances in onPostExecute on success, so a
                // failed page is requested again on the next load.
                int newPageIndex = pageIndex + 1;
                return appContext.forumService.getConversations(moduleId,
                        newPageIndex, pageSize);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                // Returning null sends onPostExecute into its error branch.
                return null;
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(ForumService.ForumPage<ConversationPage> result) {
            // A detached fragment has no activity for getString or the toast, so the result is
            // dropped.
            if (!isAdded()) {
                return;
            }

            // A null result, an unsuccessful result, or missing data or conversations all count as
            // failure.
            if (result == null || !result.success || result.data == null
                    || result.data.conversations == null
                    || result.data.conversations.size() < 0) {
                // Conversations from earlier pages stay listed. The empty view shows only when
                // there are none.
                if (adapter != null && adapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                String errorMessage = null;
                // A non-empty message from the service is preferred over the generic error string.
                if (result != null && result.message != null
                        && result.message.length() > 0) {
                    errorMessage = result.message;
                } else {
                    errorMessage = getString(R.string.standard_error_message);
                }

                Toast toast = Toast.makeText(getActivity(), errorMessage,
                        Toast.LENGTH_LONG);
                toast.show();
            } else {
                // The page counter advances only after a usable page arrives.
                pageIndex++;

                // The first successful page creates the adapter around that page's list. The card
                // layout is chosen from the theme at that moment and kept for later pages.
                if (adapter == null) {
                    if (appContext.themeService.isDarkTheme()) {
                        adapter = new ConversationAdapter(
                                appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(
                                appContext,
                                R.layout.forum_conversation_box,
                                result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // A recreated view can have a fresh ListView with no adapter while the old
                    // adapter still holds rows.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // Example: pages of 20, 20 and 7 items stop paging after the third. A final full
                // page leaves hasMore set until a later short or empty page arrives.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    // Without the footer, the list end no longer shows a loading row.
                    listView.removeFooterView(footerView);
                }

                if (adapter != null && adapter.getCount() != 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // After the first page, the list is scrolled to the first row below the header
                // spacer.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                hideLoadingIndicator();
            }
            hideLoadingIndicator();
        }
    }

    /**
     * Hides the progress bar only when its fade-out animation ends; the start and repeat callbacks
     * do nothing.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE here, not when the fade starts, lets the fade finish before the spinner
            // leaves the layout.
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
     * Reads the actionBarSize attribute through the activity and returns its pixel size, or -1
     * when it cannot be resolved.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] {R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, actionBarSizeAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray goes back to the system pool and must not be read afterwards, so the
        // value is copied out first.
        a.recycle();
        return actionBarHeight;
    }
}
