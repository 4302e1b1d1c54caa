// Stand-in forum server for the app's tests and its start command: in-memory XML-RPC, seeded from stubs/forum-seed.txt, listens on 127.0.0.1:8089.
package forumserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer {
	private static final String SEED = "stubs/forum-seed.txt";
	private static final int PORT = 8089;
	/** System property (JVM-wide) holding a Runnable that reseeds the copy of this class that serves. */
	private static final String RESEED = "forumserver.ForumServer.reseed";

	// All data below is guarded by the ForumServer.class lock.
	private static String forumName;
	private static boolean guestSearch, tracksUnread;
	private static final Map<String, User> users = new LinkedHashMap<>();
	private static final Map<String, Forum> forums = new LinkedHashMap<>();
	private static final Map<String, Topic> topics = new LinkedHashMap<>();
	private static final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private static int nextTopicId, nextConversationId;

	static class User {
		String id, login, name, password, avatar;
		final Set<String> tokens = new HashSet<>();
		final Set<String> topicSubs = new HashSet<>();
		final Set<String> forumSubs = new HashSet<>();
		final Map<String, Date> readUpTo = new HashMap<>();
	}

	static class Forum {
		String id, parentId, name;
		boolean category;
	}

	static class Post {
		String userId, text;
		Date time;

		Post(String userId, Date time, String text) {
			this.userId = userId;
			this.time = time;
			this.text = text;
		}
	}

	static class Topic {
		String id, forumId, kind, title;
		int views, likes;
		boolean closed;
		final List<Post> posts = new ArrayList<>();

		Date lastTime() {
			return posts.get(posts.size() - 1).time;
		}
	}

	static class Conversation {
		String id, title;
		final Set<String> userIds = new LinkedHashSet<>();
		final List<Post> messages = new ArrayList<>();
	}

	/** Binds and starts the server on the first call; every call (re)loads all data from the seed file. */
	public static synchronized void start() {
		// Robolectric loads this class once per sandbox: a later copy must reseed the one that listens
		Object running = System.getProperties().get(RESEED);
		if (running instanceof Runnable) {
			((Runnable) running).run();
			return;
		}
		seed();
		try {
			WebServer server = new WebServer(PORT, InetAddress.getByName("127.0.0.1"));
			server.getXmlRpcServer().setHandlerMapping(name -> ForumServer::execute);
			server.getXmlRpcServer().setErrorLogger(new XmlRpcErrorLogger() {
				@Override
				public void log(String message, Throwable t) {
					// faults we throw on purpose are answers, not errors
					if (!(t instanceof XmlRpcException) || t.getCause() != null)
						super.log(message, t);
				}
			});
			server.start();
			System.getProperties().put(RESEED, (Runnable) ForumServer::seed);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + PORT, e);
		}
	}

	// ---- seed ----

	private static void seed() {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + SEED, e);
		}
		synchronized (ForumServer.class) {
			forumName = "Forum";
			guestSearch = true;
			tracksUnread = true;
			users.clear();
			forums.clear();
			topics.clear();
			conversations.clear();
			List<String[]> reads = new ArrayList<>();
			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i).trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				try {
					seedLine(line.split("\\|", -1), reads);
				} catch (RuntimeException e) {
					throw new IllegalStateException(SEED + ":" + (i + 1) + ": " + e.getMessage(), e);
				}
			}
			// "read" lines are applied last so that they may name a time or the topic's last post
			for (String[] f : reads) {
				for (String topicId : ids(f[2])) {
					Date upTo = f.length > 3 && !f[3].isEmpty() ? time(f[3]) : need(topics, topicId).lastTime();
					need(users, f[1]).readUpTo.put(topicId, upTo);
				}
			}
			nextTopicId = maxId(topics.keySet()) + 1;
			nextConversationId = maxId(conversations.keySet()) + 1;
		}
	}

	private static void seedLine(String[] f, List<String[]> reads) {
		switch (f[0]) {
		case "config":
			forumName = f[1];
			guestSearch = yes(f[2]);
			tracksUnread = yes(f[3]);
			break;
		case "user": {
			User u = new User();
			u.id = f[1];
			u.login = f[2];
			u.name = f[3];
			u.password = f[4];
			u.avatar = f.length > 5 && !f[5].isEmpty() ? f[5] : null;
			users.put(u.id, u);
			break;
		}
		case "forum": {
			Forum fo = new Forum();
			fo.id = f[1];
			fo.parentId = f[2];
			fo.name = f[3];
			fo.category = yes(f[4]);
			forums.put(fo.id, fo);
			break;
		}
		case "topic": {
			Topic t = new Topic();
			t.id = f[1];
			t.forumId = need(forums, f[2]).id;
			t.kind = f[3];
			if (!t.kind.equals("normal") && !t.kind.equals("sticky") && !t.kind.equals("ann"))
				throw new IllegalArgumentException("bad topic kind " + t.kind);
			t.title = f[4];
			t.posts.add(new Post(need(users, f[5]).id, time(f[6]), join(f, 10)));
			t.views = Integer.parseInt(f[7]);
			t.likes = Integer.parseInt(f[8]);
			t.closed = yes(f[9]);
			topics.put(t.id, t);
			break;
		}
		case "post":
			need(topics, f[1]).posts.add(new Post(need(users, f[2]).id, time(f[3]), join(f, 4)));
			break;
		case "read":
			reads.add(f);
			break;
		case "subscribe": {
			User u = need(users, f[1]);
			for (String id : ids(f[2]))
				u.topicSubs.add(need(topics, id).id);
			for (String id : ids(f[3]))
				u.forumSubs.add(need(forums, id).id);
			break;
		}
		case "conversation": {
			Conversation c = new Conversation();
			c.id = f[1];
			c.title = f[2];
			for (String id : ids(f[3]))
				c.userIds.add(need(users, id).id);
			conversations.put(c.id, c);
			break;
		}
		case "message":
			need(conversations, f[1]).messages.add(new Post(need(users, f[2]).id, time(f[3]), join(f, 4)));
			break;
		default:
			throw new IllegalArgumentException("unknown record " + f[0]);
		}
	}

	private static <T> T need(Map<String, T> map, String id) {
		T value = map.get(id);
		if (value == null)
			throw new IllegalArgumentException("unknown id " + id);
		return value;
	}

	private static boolean yes(String s) {
		return s.equals("yes");
	}

	private static Date time(String s) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad time " + s);
		}
	}

	private static String join(String[] f, int from) {
		return String.join("|", Arrays.copyOfRange(f, from, f.length));
	}

	private static List<String> ids(String s) {
		List<String> list = new ArrayList<>();
		for (String id : s.split(","))
			if (!id.trim().isEmpty())
				list.add(id.trim());
		return list;
	}

	private static int maxId(Set<String> ids) {
		int max = 0;
		for (String id : ids) {
			try {
				max = Math.max(max, Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// not numeric: does not matter for new ids
			}
		}
		return max;
	}

	// ---- requests ----

	private static Object execute(XmlRpcRequest r) throws XmlRpcException {
		synchronized (ForumServer.class) {
			User me = caller(r);
			switch (r.getMethodName()) {
			case "forum.config":
				return map("name", forumName, "guestSearch", guestSearch, "tracksUnread", tracksUnread);
			case "forum.forums":
				return forumList(me, f -> true);
			case "session.get":
				if (me == null)
					return map("signedIn", false);
				return map("signedIn", true, "userId", me.id, "userName", me.login);
			case "session.login":
				return login(str(r, 0), str(r, 1));
			case "topics.list":
				return topicsList(me, str(r, 0), str(r, 1), num(r, 2, 0), num(r, 3, 20));
			case "topics.subscribed":
				signedIn(me);
				return topicList(me, t -> me.topicSubs.contains(t.id), 0, Integer.MAX_VALUE);
			case "forums.subscribed":
				signedIn(me);
				return forumList(me, f -> me.forumSubs.contains(f.id));
			case "topics.participated": {
				User u = findUser(str(r, 0), str(r, 1));
				if (u == null)
					throw new XmlRpcException("No such user");
				return topicList(me, t -> wrote(t, u, 0), num(r, 2, 0), num(r, 3, 20));
			}
			case "topics.unread":
				signedIn(me);
				return topicList(me, t -> unread(me, t), num(r, 0, 0), num(r, 1, 20));
			case "topics.timeline":
				return topicList(me, t -> true, num(r, 0, 0), num(r, 1, 20));
			case "topics.startedBy":
			case "topics.repliedBy": {
				User u = findUser(str(r, 0), str(r, 1));
				if (u == null)
					return map("success", false, "message", "No such user", "topics", new Object[0]);
				boolean started = r.getMethodName().equals("topics.startedBy");
				Predicate<Topic> which = started ? t -> t.posts.get(0).userId.equals(u.id) : t -> wrote(t, u, 1);
				return map("success", true, "message", "", "topics", topicList(me, which, 0, Integer.MAX_VALUE));
			}
			case "topics.search": {
				if (me == null && !guestSearch)
					throw new XmlRpcException("Sign in to search");
				String q = str(r, 0).trim().toLowerCase(Locale.ROOT);
				if (q.isEmpty())
					throw new XmlRpcException("The search query is empty");
				return topicList(me, t -> matches(t, q), num(r, 1, 0), num(r, 2, 20));
			}
			case "topics.subscribe":
			case "topics.unsubscribe": {
				if (me == null)
					return fail("Sign in first");
				String id = str(r, 0);
				if (!topics.containsKey(id))
					return fail("No such topic");
				if (r.getMethodName().equals("topics.subscribe"))
					me.topicSubs.add(id);
				else
					me.topicSubs.remove(id);
				return map("success", true, "message", "");
			}
			case "topics.create":
				return createTopic(me, str(r, 0), str(r, 1), str(r, 2));
			case "conversations.list":
				return conversationList(me, num(r, 0, 0), num(r, 1, 20));
			case "conversations.create":
				return createConversation(me, str(r, 0), str(r, 1), str(r, 2));
			default:
				throw new XmlRpcException("No such method: " + r.getMethodName());
			}
		}
	}

	/** The signed-in user: basic auth user name = login name, password = a token from session.login. */
	private static User caller(XmlRpcRequest r) {
		if (!(r.getConfig() instanceof XmlRpcHttpRequestConfig))
			return null;
		XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) r.getConfig();
		String name = config.getBasicUserName(), token = config.getBasicPassword();
		if (name == null || token == null)
			return null;
		for (User u : users.values())
			if (u.login.equals(name) && u.tokens.contains(token))
				return u;
		return null;
	}

	private static void signedIn(User me) throws XmlRpcException {
		if (me == null)
			throw new XmlRpcException("Sign in first");
	}

	private static Map<String, Object> login(String name, String password) {
		for (User u : users.values()) {
			if (u.login.equals(name) && u.password.equals(password)) {
				String token = UUID.randomUUID().toString();
				u.tokens.add(token);
				return map("success", true, "message", "", "userId", u.id, "userName", u.login, "token", token);
			}
		}
		return fail("Incorrect user name or password");
	}

	private static Object[] topicsList(User me, String forumId, String mode, int page, int size) throws XmlRpcException {
		if (!forums.containsKey(forumId))
			throw new XmlRpcException("No such forum");
		String kind;
		switch (mode) {
		case "TOP":
			kind = "sticky";
			break;
		case "ANN":
			kind = "ann";
			break;
		case "":
			kind = "normal";
			break;
		default:
			throw new XmlRpcException("Unknown mode: " + mode);
		}
		return topicList(me, t -> t.forumId.equals(forumId) && t.kind.equals(kind), page, size);
	}

	private static Map<String, Object> createTopic(User me, String forumId, String subject, String message) {
		if (me == null)
			return fail("Sign in first");
		if (subject.trim().isEmpty())
			return fail("The subject is empty");
		if (message.trim().isEmpty())
			return fail("The message is empty");
		Forum forum = forums.get(forumId);
		if (forum == null || forum.category)
			return fail("No such forum");
		Topic t = new Topic();
		t.id = String.valueOf(nextTopicId++);
		t.forumId = forumId;
		t.kind = "normal";
		t.title = subject;
		Date now = new Date();
		t.posts.add(new Post(me.id, now, message));
		topics.put(t.id, t);
		me.readUpTo.put(t.id, now);
		return map("success", true, "message", "", "topicId", t.id);
	}

	private static Map<String, Object> conversationList(User me, int page, int size) {
		if (me == null)
			return map("success", false, "message", "Sign in to read your conversations", "conversations", new Object[0]);
		List<Conversation> list = new ArrayList<>();
		for (Conversation c : conversations.values())
			if (c.userIds.contains(me.id) && !c.messages.isEmpty())
				list.add(c);
		list.sort(Comparator.comparing((Conversation c) -> last(c).time).reversed());
		List<Object> out = new ArrayList<>();
		for (Conversation c : slice(list, page, size)) {
			Map<String, Object> info = new HashMap<>();
			for (String id : c.userIds) {
				User u = users.get(id);
				Map<String, Object> m = map("username", u.name.getBytes(StandardCharsets.UTF_8));
				if (u.avatar != null)
					m.put("icon_url", u.avatar);
				info.put(id, m);
			}
			Post last = last(c);
			out.add(map("id", c.id, "author", last.userId, "title", c.title, "date", last.time, "authorInfo", info));
		}
		return map("success", true, "message", "", "conversations", out.toArray());
	}

	private static Map<String, Object> createConversation(User me, String recipient, String title, String message) {
		if (me == null)
			return fail("Sign in first");
		User to = null;
		for (User u : users.values())
			if (u.login.equals(recipient))
				to = u;
		if (to == null)
			return fail("No such user");
		if (title.trim().isEmpty())
			return fail("The title is empty");
		Conversation c = new Conversation();
		c.id = String.valueOf(nextConversationId++);
		c.title = title;
		c.userIds.add(me.id);
		c.userIds.add(to.id);
		c.messages.add(new Post(me.id, new Date(), message));
		conversations.put(c.id, c);
		return map("success", true, "message", "", "id", c.id);
	}

	// ---- helpers ----

	private static Object[] topicList(User me, Predicate<Topic> which, int page, int size) {
		List<Topic> list = new ArrayList<>();
		for (Topic t : topics.values())
			if (which.test(t))
				list.add(t);
		list.sort(Comparator.comparing(Topic::lastTime).reversed());
		List<Object> out = new ArrayList<>();
		for (Topic t : slice(list, page, size))
			out.add(topicStruct(me, t));
		return out.toArray();
	}

	private static Map<String, Object> topicStruct(User me, Topic t) {
		Post first = t.posts.get(0);
		User starter = users.get(first.userId);
		String text = first.text.length() > 100 ? first.text.substring(0, 100) : first.text;
		Map<String, Object> m = map("forumId", t.forumId, "topicId", t.id, "title", t.title, "isClosed", t.closed,
				"isDeleted", false, "replyCount", t.posts.size() - 1, "viewCount", t.views, "likeCount", t.likes,
				"hasNew", me != null && unread(me, t), "authorDisplayName", starter.name,
				"authorLoginName", starter.login, "authorUserId", starter.id, "postTime", first.time,
				"lastPostTime", t.lastTime(), "shortContent", text,
				"isSubscribed", me != null && me.topicSubs.contains(t.id));
		if (starter.avatar != null)
			m.put("avatarUrl", starter.avatar);
		return m;
	}

	private static Object[] forumList(User me, Predicate<Forum> which) {
		List<Object> out = new ArrayList<>();
		for (Forum f : forums.values()) {
			if (!which.test(f))
				continue;
			boolean hasNew = false;
			for (Topic t : topics.values())
				if (me != null && t.forumId.equals(f.id) && unread(me, t))
					hasNew = true;
			out.add(map("id", f.id, "name", f.name, "parentId", f.parentId, "isCategory", f.category,
					"hasNewMessages", hasNew));
		}
		return out.toArray();
	}

	private static boolean unread(User me, Topic t) {
		Date upTo = me.readUpTo.get(t.id);
		return upTo == null || upTo.before(t.lastTime());
	}

	/** Whether the user wrote one of the topic's posts from index {@code from} on (0: any post, 1: a reply). */
	private static boolean wrote(Topic t, User u, int from) {
		for (int i = from; i < t.posts.size(); i++)
			if (t.posts.get(i).userId.equals(u.id))
				return true;
		return false;
	}

	private static boolean matches(Topic t, String lowerQuery) {
		if (t.title.toLowerCase(Locale.ROOT).contains(lowerQuery))
			return true;
		for (Post p : t.posts)
			if (p.text.toLowerCase(Locale.ROOT).contains(lowerQuery))
				return true;
		return false;
	}

	/** By user id when it names one, else by login name, else by display name. */
	private static User findUser(String name, String id) {
		if (users.containsKey(id))
			return users.get(id);
		for (User u : users.values())
			if (u.login.equals(name))
				return u;
		for (User u : users.values())
			if (u.name.equals(name))
				return u;
		return null;
	}

	private static Post last(Conversation c) {
		return c.messages.get(c.messages.size() - 1);
	}

	private static <T> List<T> slice(List<T> list, int page, int size) {
		long from = (long) Math.max(page, 0) * Math.max(size, 0);
		if (from >= list.size())
			return new ArrayList<>();
		return list.subList((int) from, (int) Math.min(list.size(), from + Math.max(size, 0)));
	}

	private static Map<String, Object> fail(String message) {
		return map("success", false, "message", message);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Parameter i as a string ("" when missing); byte[] is read as UTF-8. */
	private static String str(XmlRpcRequest r, int i) {
		Object o = i < r.getParameterCount() ? r.getParameter(i) : null;
		if (o == null)
			return "";
		if (o instanceof byte[])
			return new String((byte[]) o, StandardCharsets.UTF_8);
		return o.toString();
	}

	private static int num(XmlRpcRequest r, int i, int fallback) throws XmlRpcException {
		Object o = i < r.getParameterCount() ? r.getParameter(i) : null;
		if (o == null)
			return fallback;
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			throw new XmlRpcException("Not a number: " + o);
		}
	}
}
