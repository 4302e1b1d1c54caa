package core.base.data.forum;

/**
 * What the user last opened, shared between the screens.
 */
public class ForumState {
	public ForumConversation conversation;
	public ForumListItem selectedItem;
}
