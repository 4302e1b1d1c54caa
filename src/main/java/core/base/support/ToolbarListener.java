package core.base.support;

/**
 * Told when the host's toolbar slides out or back in.
 */
public interface ToolbarListener {
	void onToolbarHidden();

	void onToolbarShown();
}
