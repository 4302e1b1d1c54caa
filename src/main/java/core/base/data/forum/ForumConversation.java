package core.base.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * A private conversation. authorInfo maps each author key to a map with "icon_url" (String) and
 * "username" (base64, so byte[]).
 */
public class ForumConversation {
	public String id;
	public String author;
	public HashMap<String, Object> authorInfo;
	public Date date;
	public String title;
}
