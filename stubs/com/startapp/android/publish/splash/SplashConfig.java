/*
 * Stand-in for the StartApp ad SDK's splash settings, which no registry here serves: the splash
 * stand-in shows nothing, so the settings are taken and dropped.
 */
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme {
		USER_DEFINED
	}

	public SplashConfig setTheme(Theme theme) {
		return this;
	}

	public SplashConfig setCustomScreen(int layoutId) {
		return this;
	}
}
