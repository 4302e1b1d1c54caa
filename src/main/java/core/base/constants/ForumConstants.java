/*
 * Display modes choose which topic list a screen shows; screen types name the screens that get
 * tracked.
 */
package core.base.constants;

public class ForumConstants {

	public enum ForumDisplayMode {
		Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
	}

	public enum ScreenType {
		FeedArticleView
	}
}
