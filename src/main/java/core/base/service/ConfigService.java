package core.base.service;

/**
 * The app's settings. Search display mode 1: search in the menu; 2: also the toolbar's search button.
 */
public class ConfigService {
	public int searchDisplayMode;

	public ConfigService(int searchDisplayMode) {
		this.searchDisplayMode = searchDisplayMode;
	}

	public int getSearchDisplayMode() {
		return searchDisplayMode;
	}
}
