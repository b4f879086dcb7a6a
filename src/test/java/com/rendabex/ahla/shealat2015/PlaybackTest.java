/*
 * Drives playback from rows, the settings checkboxes, a shaken accelerometer, phone call states,
 * the back button, the notification and CleanupService, and checks the static state in Main.mp,
 * Main.nowPlayingPosition and the playing flags of Main.listSong. The shadow player that
 * AppTestBase sets up makes every song 3000 ms long, so idleFor(3000) runs a song to its end and
 * brings on the app's end-of-song handling, while idleFor(1000) only moves time on inside a song.
 * The files put on the card decide whether a row plays from the card or streams its URL, and which
 * songs count as downloaded for continue and shake. Main is started before its tabs, whose
 * activities read and write the same static state.
 */
package com.rendabex.ahla.shealat2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.rendabex.ahla.shealat2015.direct.SongInfo;
import com.rendabex.ahla.shealat2015.service.CleanupService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** J3, J4 and J6 playing, J10 end of a song, J11 shake, J12 calls, J13 notification, J14 back, J15 cleanup. */
public class PlaybackTest extends AppTestBase {

	/**
	 * Counts the songs flagged playing: the tests expect 1 after a play and 0 after a failure.
	 */
	private static int playingCount() {
		int playing = 0;
		for (SongInfo song : Main.listSong) {
			playing += song.isPlaying() ? 1 : 0;
		}
		return playing;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Sends one accelerometer reading of 40 on the x axis to the registered listeners, which the
	 * tests below show the app takes as a shake.
	 */
	private void shake(Sensor accelerometer) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 40, 0, 0 }).build());
	}

	/**
	 * Called before Main starts, so that the sensor is there when the app looks for it.
	 */
	private Sensor addAccelerometer() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		return accelerometer;
	}

	@Test
	public void tapPlaysTheDownloadedFileAndTheControllerShowsItsTitle() throws Exception {
		putSong("3.mp3");
		RingtonesActivity ringtones = startRingtones();
		// Row 2 is 3.mp3, which is on the card, so the player gets the file's path and not the
		// URL.
		row(ringtones, 2).performClick();
		// Idling runs what the tap posted to the main looper before the player is checked.
		idle();
		assertTrue(Main.mp.isPlaying());
		assertEquals(DataSource.toDataSource(songFile("3.mp3").getPath()), shadowOf(Main.mp).getDataSource());
		assertTrue(Main.listSong.get(2).isPlaying());
		assertEquals(1, playingCount());
		assertEquals("Nasim Al Bahr", controllerTitle());
		assertTrue(RingtonesActivity.mediaController.isShowing());
	}

	@Test
	public void tapStreamsASongThatIsNotDownloaded() {
		RingtonesActivity ringtones = startRingtones();
		// Row 1 has no file on the card, so the player gets the song's URL, and the position
		// becomes 1.
		row(ringtones, 1).performClick();
		idle();
		assertTrue(Main.mp.isPlaying());
		assertEquals(DataSource.toDataSource(Main.listSong.get(1).getUrl()), shadowOf(Main.mp).getDataSource());
		assertEquals(1, Main.nowPlayingPosition);
		assertEquals("Ya Dar Al Ahbab", controllerTitle());
	}

	@Test
	public void offlineMissingFileOrNoCardTellsTheUserAndPlaysNothing() throws Exception {
		putSong("1.mp3");
		RingtonesActivity ringtones = startRingtones();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, a row with no file on the card can't stream and gets the connection message.
		row(ringtones, 1).performClick();
		assertEquals(app.getString(R.string.ckeck_connection), ShadowToast.getTextOfLatestToast());

		// Row 0 was downloaded when the list was built, but its file is gone now, so the tap gets
		// the message that the file does not exist.
		songFile("1.mp3").delete();
		row(ringtones, 0).performClick();
		assertEquals(app.getString(R.string.cant_play_file_not_exist), ShadowToast.getTextOfLatestToast());

		// With the card removed the card check comes first, and none of the three tries made a
		// player.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		row(ringtones, 0).performClick();
		assertEquals(app.getString(R.string.no_sdcard_message), ShadowToast.getTextOfLatestToast());
		assertNull(Main.mp);
		assertEquals(0, playingCount());
	}

	@Test
	public void favoritesAndDownloadsTabsPlayTheirRowsAndOneSongPlaysAtATime() throws Exception {
		putSong("1.mp3");
		putSong("4.mp3");
		// Key "1" stars index 0 before Main starts, so Favorites has one row, and Downloads has
		// two, for 1.mp3 and 4.mp3.
		new RingtonesSharedPreferences(app).setBoolean("1", true);
		Main main = startMain();
		startTab(main, "Ringtones", RingtonesActivity.class);
		FavoritesActivity favorites = startTab(main, "Favorites", FavoritesActivity.class);
		DownloadsActivity downloads = startTab(main, "Downloads", DownloadsActivity.class);
		assertEquals(1, list(favorites).getAdapter().getCount());
		assertEquals(2, list(downloads).getAdapter().getCount());

		row(favorites, 0).performClick();
		assertTrue(Main.listSong.get(0).isPlaying());
		// Downloads row 1 is the second downloaded song, index 3, and playing it clears index 0's
		// flag, so one song plays.
		row(downloads, 1).performClick();
		idle();
		assertTrue(Main.mp.isPlaying());
		assertTrue(Main.listSong.get(3).isPlaying());
		assertEquals(1, playingCount());
		assertEquals("Layali Al Sahra", controllerTitle());
	}

	@Test
	public void endOfSongLoopsContinuesWithTheNextDownloadOrStops() throws Exception {
		putSong("1.mp3");
		putSong("3.mp3");
		Main main = startMain();
		DownloadsActivity downloads = startTab(main, "Downloads", DownloadsActivity.class);
		startTab(main, "Ringtones", RingtonesActivity.class);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

		// With loop checked, the song's end at 3000 ms starts a new player on the same position,
		// 2.
		settings.findViewById(R.id.chk_loop).performClick();
		row(downloads, 1).performClick();
		MediaPlayer first = Main.mp;
		idleFor(3000);
		assertNotSame(first, Main.mp);
		assertTrue(Main.mp.isPlaying());
		assertEquals(2, Main.nowPlayingPosition);

		// After continue is clicked, each end moves on to the next downloaded song: from index 2
		// it wraps to 0, since indexes 3 and 4 have no file, and then goes back to 2.
		settings.findViewById(R.id.chk_continue).performClick();
		idleFor(3000);
		assertEquals(0, Main.nowPlayingPosition);
		assertTrue(Main.listSong.get(0).isPlaying());
		idleFor(3000);
		assertEquals(2, Main.nowPlayingPosition);

		// After continue is clicked a second time, the song stops at its end and no other one
		// starts.
		settings.findViewById(R.id.chk_continue).performClick();
		idleFor(3000);
		assertFalse(Main.mp.isPlaying());
	}

	@Test
	public void shakePlaysTheNextDownloadedSongOnceOneHasPlayed() throws Exception {
		putSong("1.mp3");
		putSong("3.mp3");
		Sensor accelerometer = addAccelerometer();
		RingtonesActivity ringtones = startRingtones();
		// A shake before any song has played starts nothing.
		shake(accelerometer);
		assertNull(Main.mp);

		row(ringtones, 2).performClick();
		// The shake comes one second into row 2's song and moves on to the next downloaded song,
		// wrapping from index 2 to 0.
		idleFor(1000);
		shake(accelerometer);
		assertEquals(0, Main.nowPlayingPosition);
		assertTrue(Main.mp.isPlaying());
		assertTrue(Main.listSong.get(0).isPlaying());
		assertEquals("Shela Al Fajr", controllerTitle());
		// In front, a new song posts no notification.
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	/**
	 * Expects the missing-file message, no player and no playing flag, after any way of reaching
	 * the failing file.
	 */
	private static void assertNothingPlays() {
		assertEquals(MyApp.getAppContext().getString(R.string.cant_play_file_not_exist), ShadowToast.getTextOfLatestToast());
		assertNull(Main.mp);
		assertEquals(0, playingCount());
	}

	@Test
	public void aFileThatCannotBePlayedTellsTheUserAndPlaysNothing() throws Exception {
		putSong("1.mp3");
		putSong("3.mp3");
		// The shadow player throws IOException when it is given this path, so 3.mp3 is on the card
		// but can't be played.
		ShadowMediaPlayer.addException(DataSource.toDataSource(songFile("3.mp3").getPath()), new IOException());
		Sensor accelerometer = addAccelerometer();
		Main main = startMain();
		RingtonesActivity ringtones = startTab(main, "Ringtones", RingtonesActivity.class);
		DownloadsActivity downloads = startTab(main, "Downloads", DownloadsActivity.class);
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);

		row(ringtones, 2).performClick();
		assertNothingPlays();
		row(downloads, 1).performClick();
		assertNothingPlays();

		// Row 0 plays 1.mp3 without trouble, and the shake then moves to index 2, which fails, so
		// the failure also leaves no player.
		row(ringtones, 0).performClick();
		idleFor(1000);
		shake(accelerometer);
		assertNothingPlays();

		settings.findViewById(R.id.chk_continue).performClick();
		// With continue checked, row 0's end at 3000 ms moves on to index 2 and fails the same
		// way.
		row(ringtones, 0).performClick();
		idleFor(3000);
		assertNothingPlays();
	}

	@Test
	public void callsPauseTheSongAndIdleResumesItOnce() throws Exception {
		putSong("1.mp3");
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		RingtonesActivity ringtones = startTab(main.get(), "Ringtones", RingtonesActivity.class);
		row(ringtones, 0).performClick();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		// Ringing and an answered call both pause the song, and the idle state after each resumes
		// it.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(Main.mp.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Main.mp.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(Main.mp.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Main.mp.isPlaying());

		// A song that the user paused, also after leaving the app while it played, stays paused
		// when a later call ends.
		main.pause().stop().restart().resume();
		// This pause is the user's, so the call that follows finds the song already paused, and
		// the idle state must not start it.
		RingtonesActivity.mediaController.pause();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Main.mp.isPlaying());
	}

	@Test
	public void leavingWhilePlayingPostsANotificationThatFollowsTheSongAndBringsMainBack() throws Exception {
		putSong("1.mp3");
		putSong("3.mp3");
		Sensor accelerometer = addAccelerometer();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		RingtonesActivity ringtones = startTab(controller.get(), "Ringtones", RingtonesActivity.class);
		row(ringtones, 0).performClick();

		// Leaving Main while a song plays posts a notification under Main.NOTIFICATION_ID, with
		// the song's name after the music sign.
		controller.pause().stop();
		Notification posted = shadowOf(notifications()).getNotification(Main.NOTIFICATION_ID);
		assertEquals("♫ Shela Al Fajr", shadowOf(posted).getContentText());
		// Tapping the notification opens Main.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());

		// In the background a shake still moves on to index 2, and the notification under the same
		// id is updated to its name, not joined by a second one.
		idleFor(1000);
		shake(accelerometer);
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
		assertEquals("♫ Nasim Al Bahr",
				shadowOf(shadowOf(notifications()).getNotification(Main.NOTIFICATION_ID)).getContentText());

		// Coming back to Main removes the notification.
		controller.restart().start().resume();
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void backAsksThenYesStopsEverythingAndClosesWhileNoGoesHome() throws Exception {
		putSong("1.mp3");
		Main main = startMain();
		RingtonesActivity ringtones = startTab(main, "Ringtones", RingtonesActivity.class);
		row(ringtones, 0).performClick();

		// The negative answer sends the user home and the song goes on playing.
		main.onBackPressed();
		answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		Intent home = shadowOf(main).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(Main.mp.isPlaying());

		main.onBackPressed();
		// The positive answer stops CleanupService, releases the player, hides the controller and
		// finishes Main.
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CleanupService.class.getName(),
				shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertNull(Main.mp);
		assertFalse(RingtonesActivity.mediaController.isShowing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void cleanupServiceRunsWithMainAndClearsUpWhenTheTaskIsRemoved() throws Exception {
		putSong("1.mp3");
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		// Setting up Main starts CleanupService, and its intent is reused to build the service
		// below.
		Intent started = shadowOf(controller.get()).getNextStartedService();
		assertEquals(CleanupService.class.getName(), started.getComponent().getClassName());
		row(startTab(controller.get(), "Ringtones", RingtonesActivity.class), 0).performClick();
		controller.pause().stop();
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

		CleanupService service = Robolectric.buildService(CleanupService.class, started).create().startCommand(0, 1).get();
		// Removing the task clears the notification and the player, and the service stops itself.
		service.onTaskRemoved(new Intent());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		assertNull(Main.mp);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
