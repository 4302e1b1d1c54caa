package core.base.data.forum;

import java.util.HashMap;
import java.util.List;

/**
 * One forum module's state: the server's configuration and forums, the user's session, and the
 * cached subscriptions. The maps are the server's structs as they arrive.
 */
public class ForumManager {
	public final long moduleId;
	public final String url;
	public HashMap<String, Object> moduleInfo;
	public HashMap<String, Object> session;
	public List<ForumInfo> forums;
	public List<ForumInfo> subscribedForums;
	public List<TopicInfo> subscribedTopics;

	public ForumManager(long moduleId, String url) {
		this.moduleId = moduleId;
		this.url = url;
	}

	public boolean isSignedIn() {
		return session != null && Boolean.TRUE.equals(session.get("signedIn"));
	}

	public boolean isGuestSearchAllowed() {
		return moduleInfo != null && Boolean.TRUE.equals(moduleInfo.get("guestSearch"));
	}

	public boolean tracksUnread() {
		return moduleInfo != null && Boolean.TRUE.equals(moduleInfo.get("tracksUnread"));
	}
}
