/*
 * Wraps one XML-RPC client whose basic-auth settings apply to every module, and keeps one
 * ForumManager per module id to hold what has been loaded. Read calls turn reply arrays into
 * TopicInfo or ForumInfo lists, and action calls turn reply structs into ActionResult, all through
 * the reflective fill. Module info, the session and the subscription lists are stored on the
 * manager. Subscribed topics are kept until cleared, and subscribed forums until refreshed.
 * loadSession reflects whatever credentials authenticate last set, so signIn authenticates before
 * it reloads the session.
 */
package core.base.service;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import core.base.data.forum.ConversationPage;
import core.base.data.forum.ForumConversation;
import core.base.data.forum.ForumInfo;
import core.base.data.forum.ForumManager;
import core.base.data.forum.TopicInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum client: XML-RPC over HTTP to the forum's server. Structs arrive as HashMap, base64 as
 * byte[]. Once signed in, each request carries the user name and token as basic authentication.
 * Every call blocks: run it in a BackgroundTask.
 */
public class ForumService {

	/**
	 * The success and message members of a reply struct land here through fill. A reply without
	 * them leaves success false and message null.
	 */
	public static class ActionResult {
		public boolean success;
		public String message;
	}

	/**
	 * Extending ActionResult lets a ForumPage be returned wherever a form expects an ActionResult.
	 * fill sets data only if the struct has a member named data; otherwise the caller sets it.
	 */
	public static class ForumPage<T> extends ActionResult {
		public T data;
	}

	public final String url;
	public final XmlRpcClient client = new XmlRpcClient();
	/**
	 * The client holds this config, so credentials set on it apply to every later request from
	 * this service, whatever the module.
	 */
	public final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	/**
	 * Entries are keyed by module id, and only getForumManager adds them.
	 */
	public final HashMap<Long, ForumManager> forumManagers = new HashMap<Long, ForumManager>();

	public ForumService(String url) {
		this.url = url;
		try {
			// Every request goes to the url with a trailing slash. A malformed url setting is
			// rethrown unchecked, so ApplicationContext.onCreate fails on it.
			config.setServerURL(new URL(url + "/"));
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException(ex);
		}
		client.setConfig(config);
	}

	/** The topic's web link; announcements have links of their own. */
	public static String buildShareText(ForumManager forumManager, String topicId, String title, String forumId, boolean isAnnouncement) {
		// For forum id "5" and topic id "42", a normal topic gives url + "/forum/5/topic/42",
		// while an announcement gives url + "/announcement/42".
		if (isAnnouncement) {
			return forumManager.url + "/announcement/" + topicId;
		}
		return forumManager.url + "/forum/" + forumId + "/topic/" + topicId;
	}

	public ForumManager getForumManager(long moduleId) {
		// Background tasks and the main thread both call this. The lookup and insert run under the
		// map's lock, so each module id maps to a single instance.
		synchronized (forumManagers) {
			ForumManager forumManager = forumManagers.get(moduleId);
			if (forumManager == null) {
				forumManager = new ForumManager(moduleId, url);
				forumManagers.put(moduleId, forumManager);
			}
			return forumManager;
		}
	}

	/**
	 * Searches the loaded forums by id in order. Returns null when the forums are not loaded yet
	 * or no id matches.
	 */
	public ForumInfo getForum(long moduleId, String forumId) {
		List<ForumInfo> forums = getForumManager(moduleId).forums;
		if (forums != null) {
			for (ForumInfo forum : forums) {
				if (forum.id.equals(forumId)) {
					return forum;
				}
			}
		}
		return null;
	}

	/** Loads the server's configuration and its forums. */
	public void loadModuleInfo(long moduleId) throws XmlRpcException {
		ForumManager forumManager = getForumManager(moduleId);
		// Forums are stored before the config. If either call throws, moduleInfo stays null, so
		// LoadForumsTask runs the whole load again next time.
		forumManager.forums = forums(call("forum.forums"));
		forumManager.moduleInfo = struct(call("forum.config"));
	}

	public boolean isAuthenticated() {
		// Both values must be set. After authenticate(null, null) for a guest this stays false, so
		// LoadForumsTask calls authenticate again whenever the session is still null.
		return config.getBasicUserName() != null && config.getBasicPassword() != null;
	}

	/** Sends the user name and token with every request from now on (nulls: as a guest). */
	public void authenticate(String authToken, String secret) {
		config.setBasicUserName(authToken);
		config.setBasicPassword(secret);
	}

	public void loadSession(long moduleId) throws XmlRpcException {
		getForumManager(moduleId).session = struct(call("session.get"));
	}

	/** Checks the user name and password; on success the service is authenticated, the session signed in, and data is the token. */
	public ForumPage<String> signIn(long moduleId, String userName, String password) throws XmlRpcException {
		// The login struct fills success and message, and its other members, such as token, are
		// skipped by fill.
		HashMap<String, Object> reply = struct(call("session.login", userName, password));
		ForumPage<String> result = fill(new ForumPage<String>(), reply);
		if (result.success) {
			result.data = (String) reply.get("token");
			// The token, not the password, becomes the basic password. This is the same pair
			// CredentialService saves and LoadForumsTask replays later.
			authenticate(userName, result.data);
			loadSession(moduleId);
		}
		return result;
	}

	/** mode "TOP" gives the stickies, "ANN" the announcements, "" the other topics. */
	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
		return topics(call("topics.list", forumId, mode, page, pageSize));
	}

	/** Pages of the subscribed topics, fetched once and kept until clearSubscribedTopics. */
	public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		ForumManager forumManager = getForumManager(moduleId);
		// The full list is fetched only when the cache is empty. Later pages are cut from the
		// cached copy without another request.
		if (forumManager.subscribedTopics == null) {
			forumManager.subscribedTopics = topics(call("topics.subscribed"));
		}
		int size = forumManager.subscribedTopics.size();
		// With 45 cached topics and a page size of 20, page 2 covers 40 to 45 (5 topics) and page
		// 3 covers 45 to 45 (none). The result is a new list, so callers never hold a view into
		// the cache.
		return new ArrayList<TopicInfo>(forumManager.subscribedTopics.subList(Math.min(page * pageSize, size), Math.min((page + 1) * pageSize, size)));
	}

	public void clearSubscribedTopics(long moduleId) {
		// The next getSubscribedTopics call then fetches the list from the server again.
		getForumManager(moduleId).subscribedTopics = null;
	}

	public void refreshSubscribedForums(long moduleId) throws XmlRpcException {
		// Replaces the cached list each time it is called; getSubscribedForums returns null until
		// this has run once.
		getForumManager(moduleId).subscribedForums = forums(call("forums.subscribed"));
	}

	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return getForumManager(moduleId).subscribedForums;
	}

	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
		return topics(call("topics.participated", userName, userId, page, pageSize));
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		return topics(call("topics.unread", page, pageSize));
	}

	public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
		return topics(call("topics.timeline", page, pageSize));
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
		return topics(call("topics.search", query, page, pageSize));
	}

	public ForumPage<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
		return topicPage(call("topics.startedBy", userName, userId));
	}

	public ForumPage<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
		return topicPage(call("topics.repliedBy", userName, userId));
	}

	public ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
		return fill(new ActionResult(), struct(call("topics.subscribe", topicId)));
	}

	public ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
		return fill(new ActionResult(), struct(call("topics.unsubscribe", topicId)));
	}

	public ActionResult newTopic(long moduleId, String forumId, String subject, String message) throws XmlRpcException {
		return fill(new ActionResult(), struct(call("topics.create", forumId, subject, message)));
	}

	public ActionResult newConversation(long moduleId, String recipient, String title, String message) throws XmlRpcException {
		return fill(new ActionResult(), struct(call("conversations.create", recipient, title, message)));
	}

	public ForumPage<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
		HashMap<String, Object> reply = struct(call("conversations.list", page, pageSize));
		ForumPage<ConversationPage> result = fill(new ForumPage<ConversationPage>(), reply);
		// When the reply has no conversations member, data stays null rather than an empty page.
		if (reply.get("conversations") != null) {
			result.data = new ConversationPage();
			for (Object conversation : (Object[]) reply.get("conversations")) {
				result.data.conversations.add(fill(new ForumConversation(), (Map<?, ?>) conversation));
			}
		}
		return result;
	}

	public Object call(String method, Object... params) throws XmlRpcException {
		// XML-RPC carries no null: a missing value goes as "", which the server reads as missing.
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null) {
				params[i] = "";
			}
		}
		return client.execute(method, params);
	}

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> struct(Object reply) {
		// The cast to HashMap is checked at run time, so a reply that is not a struct throws
		// ClassCastException here.
		return (HashMap<String, Object>) reply;
	}

	/** Copies each struct member into the public field of the same name; members without one are skipped. */
	public static <T> T fill(T target, Map<?, ?> struct) {
		for (Map.Entry<?, ?> member : struct.entrySet()) {
			try {
				// getField also finds public inherited fields, so a ForumPage receives success and
				// message from ActionResult. A value whose type does not fit the field throws
				// IllegalArgumentException and is skipped.
				target.getClass().getField((String) member.getKey()).set(target, member.getValue());
			} catch (ReflectiveOperationException | IllegalArgumentException ex) {
				// a member the class does not hold
			}
		}
		return target;
	}

	public static ArrayList<TopicInfo> topics(Object array) {
		ArrayList<TopicInfo> topics = new ArrayList<TopicInfo>();
		// A reply that is not an array throws ClassCastException here, and callers catch it along
		// with XmlRpcException.
		for (Object topic : (Object[]) array) {
			topics.add(fill(new TopicInfo(), (Map<?, ?>) topic));
		}
		return topics;
	}

	public static ArrayList<ForumInfo> forums(Object array) {
		ArrayList<ForumInfo> forums = new ArrayList<ForumInfo>();
		for (Object forum : (Object[]) array) {
			forums.add(fill(new ForumInfo(), (Map<?, ?>) forum));
		}
		return forums;
	}

	public static ForumPage<List<TopicInfo>> topicPage(Object reply) {
		HashMap<String, Object> struct = struct(reply);
		ForumPage<List<TopicInfo>> page = fill(new ForumPage<List<TopicInfo>>(), struct);
		// Without a topics member, data stays null and only success and message are set.
		if (struct.get("topics") != null) {
			page.data = topics(struct.get("topics"));
		}
		return page;
	}
}
