/*
 * Stand-in for the StartApp ad SDK's splash settings, which no registry here serves: it keeps the
 * theme and the custom layout it is given.
 */
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme {
		USER_DEFINED
	}

	private Theme theme;
	private int customScreen;

	public SplashConfig setTheme(Theme theme) {
		this.theme = theme;
		return this;
	}

	public SplashConfig setCustomScreen(int layoutId) {
		this.customScreen = layoutId;
		return this;
	}
}
