package com.rendabex.ahla.shealat2015;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;


import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a user does, with Robolectric as the phone: the splash, then Main, then the tab
 * that Main shows first, and prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// The host's part: a phone with its SD card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Two seconds cover the splash's ticks, as StartTest also relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent toMain = shadowOf(splash).getNextStartedActivity();
		Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		// The host's part: TabHost starts the current tab's activity from the tab's own intent.
		Intent toTab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		// Main's current tab at start is Ringtones.
		RingtonesActivity tab = Robolectric.buildActivity(RingtonesActivity.class, toTab).setup().get();

		StringBuilder screen = new StringBuilder(main.getString(R.string.app_name)).append("\nTabs:");
		// tabSpecs is a private field of the TabHost shadow, read by reflection.
		List<TabHost.TabSpec> tabs = ReflectionHelpers.getField(shadowOf(main.getTabHost()), "tabSpecs");
		for (TabHost.TabSpec spec : tabs) {
			View indicator = shadowOf(spec).getIndicatorAsView();
			// Each tab indicator's layout holds its label in R.id.title.
			screen.append(" [").append(((TextView) indicator.findViewById(R.id.title)).getText()).append(']');
		}
		screen.append("\nSongs:");
		ListView list = (ListView) tab.findViewById(R.id.songList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with a null convertView.
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtSongName);
			screen.append("\n  ").append(row.getText());
		}
		// The test asserts nothing: it fails only if a step throws.
		System.out.println(screen);
	}
}
