package core.base.data.forum;

/**
 * A row of a topic list: a forum (forumId, forumName, hasNew) or a topic (the topic's fields).
 */
public class ForumListItem extends TopicInfo {

	/** The ordinal is the row's view type. */
	public enum ItemType {
		Forum, Topic
	}

	public ItemType type;
	public String forumName;
}
