/*
 * ForumService.fill sets these fields from a topic struct by exact member name. Members the struct
 * lacks keep the Java defaults (null, false, 0). A value of the wrong type leaves its field
 * unchanged.
 */
package core.base.data.forum;

import java.util.Date;

/**
 * A topic as the forum server describes it, for the signed-in user.
 */
public class TopicInfo {
	public String forumId;
	public String topicId;
	public String title;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isClosed;
	public boolean isDeleted;
	public int replyCount;
	public boolean hasNew;
	public int viewCount;
	public String authorDisplayName;
	public String authorLoginName;
	public String authorUserId;
	public int likeCount;
	public Date lastPostTime;
	public Date postTime;
	public String shortContent;
	public String avatarUrl;
	public boolean isSubscribed;
	public boolean canBan;
	public boolean canClose;
	public boolean canDelete;
	public boolean canStick;
	public boolean canMove;
	public boolean canApprove;
	public boolean canRename;
}
