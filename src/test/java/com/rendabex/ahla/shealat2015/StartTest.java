/*
 * Checks start-up: the splash's timer and touch, Main's tabs, song list and session counter, which
 * ad objects AdsManager creates in each session, that TestBS prints the cycle that
 * AdsManager.isSCycle follows, and the package check. Each start of Main adds one to nbSession in
 * the "appSettings" preferences, and isSCycle is driven by that number, so the order of startMain
 * calls decides the cycle a test sees.
 */
package com.rendabex.ahla.shealat2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.rendabex.ahla.shealat2015.ad.AdsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** J1 start, J2 Main, J16 TestBS, J17 ads. */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensMainAfterItsTicksUnlessTheUserLeaves() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Nothing starts at once: Main is started after 2000 ms of ticks, and the splash then
		// finishes.
		assertNull(shadowOf(splash).getNextStartedActivity());
		idleFor(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		// A splash left by back and destroyed before its ticks end starts nothing later.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		idleFor(2000);
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	@Test
	public void touchOnSplashOpensMainAtOnceAndOnlyOnce() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN opens Main at once, and the 3000 ms that follow show that the timer
		// does not open it a second time.
		splash.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		idleFor(3000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void mainShowsTabsAndSongsAndCountsSessions() {
		RingtonesActivity ringtones = startRingtones();
		// The first start of Main is session 1, and a second start makes it 2.
		assertEquals(1, settings().getInt("nbSession", 0));
		assertEquals(5, list(ringtones).getAdapter().getCount());
		assertEquals("Shela Al Fajr", Main.listSong.get(0).getName());
		assertEquals("3.mp3", Main.listSong.get(2).getFileName());
		startMain();
		assertEquals(2, settings().getInt("nbSession", 0));
	}

	@Test
	public void sCycleSetsUpInterstitialAndStartAppWhileBCycleSetsUpStartAppAlone() {
		AdsManager bSession = startMain().getAdsManager();
		// Session 1 is a B cycle, so it has a StartApp ad but no interstitial.
		assertNull(ReflectionHelpers.getField(bSession, "interstitial"));
		assertNotNull(ReflectionHelpers.getField(bSession, "startAppAd"));
		// Session 2, also B, is skipped, so the next start is session 3, an S cycle with both ads.
		startMain();
		AdsManager sSession = startMain().getAdsManager();
		assertNotNull(ReflectionHelpers.getField(sSession, "interstitial"));
		assertNotNull(ReflectionHelpers.getField(sSession, "startAppAd"));
	}

	@Test
	public void testBSPrintsTheCycleThatMainFollows() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TestBS.main(new String[0]);
		} finally {
			// Restored in finally, so the output of later tests is printed even if TestBS throws.
			System.setOut(out);
		}
		String[] lines = printed.toString().trim().split("\n");
		// One line per session from 1 to 199; each line ends in "S" just when isSCycle is true
		// with nbSession set to that session.
		assertEquals(199, lines.length);
		String pattern = "";
		for (int session = 1; session <= 199; session++) {
			settings().edit().putInt("nbSession", session).commit();
			assertEquals(lines[session - 1], AdsManager.isSCycle(), lines[session - 1].endsWith("S"));
			pattern += AdsManager.isSCycle() ? "S" : "B";
		}
		// The first 22 sessions fix the cycle's opening: BBSSBBSSSSSSBBSSSSSSBB.
		assertTrue(pattern.startsWith("BBSSBBSSSSSSBBSSSSSSBB"));
	}

	@Test
	public void packageCheckPassesForThisAppAndThrowsForAnother() throws Exception {
		Robolectric.setupActivity(SettingsActivity.class);
		// Both intents are built while the package name is still the app's own.
		Intent settings = new Intent(app, SettingsActivity.class);
		Intent main = new Intent(app, Main.class);
		Object apk = ReflectionHelpers.getField(((Application) app).getBaseContext(), "mPackageInfo");
		// Changes the package name that the app's context reports, so the same activities now
		// start under another package and throw.
		ReflectionHelpers.setField(apk, "mPackageName", "com.rendabex.other");
		// The check throws a bare RuntimeException, with no message.
		assertNull(assertThrows(RuntimeException.class,
				() -> Robolectric.buildActivity(SettingsActivity.class, settings).setup()).getMessage());
		assertNull(assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(Main.class, main).setup()).getMessage());
	}
}
