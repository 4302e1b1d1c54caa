/*
 * Creates every service once per process, at application start, from resource settings. The
 * services live in public fields that screens reach by casting getApplicationContext(). forumState
 * and toolbarListener hold state that screens share: the last selected item and the activity that
 * reacts when the toolbar moves.
 */
package com.wellaren.context;

import android.app.Application;
import android.content.res.Resources;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.news.games.app.R;

import core.base.data.forum.ForumState;
import core.base.service.AnalyticsService;
import core.base.service.ConfigService;
import core.base.service.CredentialService;
import core.base.service.ForumService;
import core.base.service.ModuleService;
import core.base.service.ThemeService;
import core.base.support.ToolbarListener;

/**
 * The application: creates the services from the app's settings (res/values/config.xml).
 */
public class ApplicationContext extends Application {
	public ForumService forumService;
	public ThemeService themeService;
	public ConfigService configService;
	public CredentialService credentialService;
	public ModuleService moduleService;
	public AnalyticsService analyticsService;
	/**
	 * There is one instance for the whole process, so a selection made on one screen can be read
	 * on the next.
	 */
	public final ForumState forumState = new ForumState();
	/**
	 * MainActivity.onCreate sets this; it stays null before that.
	 */
	public ToolbarListener toolbarListener;

	@Override
	public void onCreate() {
		super.onCreate();
		// Fresco is set up before any service or view is created, so image views can use it from
		// the first screen.
		Fresco.initialize(this);
		Resources res = getResources();
		forumService = new ForumService(res.getString(R.string.forum_url));
		themeService = new ThemeService(res.getBoolean(R.bool.dark_theme), res.getString(R.string.action_bar_bg_color),
				res.getString(R.string.float_action_button_bg_color));
		configService = new ConfigService(res.getInteger(R.integer.search_display_mode));
		credentialService = new CredentialService(this);
		moduleService = new ModuleService(res.getInteger(R.integer.forum_module_id));
		analyticsService = new AnalyticsService();
	}
}
