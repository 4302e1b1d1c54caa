/*
 * One page of conversations, built by ForumService.getConversations; the list starts empty.
 */
package core.base.data.forum;

import java.util.ArrayList;
import java.util.List;

public class ConversationPage {
	public List<ForumConversation> conversations = new ArrayList<ForumConversation>();
}
