package core.base.service;

/**
 * The app's theme: the dark flag and the colours, from the app's settings.
 */
public class ThemeService {

	public static class ThemeConfig {
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	public boolean darkTheme;
	public final ThemeConfig themeConfig = new ThemeConfig();

	public ThemeService(boolean darkTheme, String actionBarBgColor, String floatActionButtonBgColor) {
		this.darkTheme = darkTheme;
		themeConfig.ActionBarBgColor = actionBarBgColor;
		themeConfig.FloatActionButtonBgColor = floatActionButtonBgColor;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public ThemeConfig getThemeConfig() {
		return themeConfig;
	}
}
