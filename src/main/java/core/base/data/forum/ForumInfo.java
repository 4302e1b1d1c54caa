package core.base.data.forum;

/**
 * A forum as the forum server describes it. Top-level forums have parentId "-1".
 */
public class ForumInfo {
	public String id;
	public String name;
	public String parentId;
	public boolean isCategory;
	public boolean hasNewMessages;

	/** The name is what a forum row shows. */
	@Override
	public String toString() {
		return name;
	}
}
