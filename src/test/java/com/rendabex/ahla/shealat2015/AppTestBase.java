package com.rendabex.ahla.shealat2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The host's part for the tests: a phone with its SD card in, the media store that an app of SDK
 * 22 sees, a player that knows every song as three seconds long, and the app's static state as a
 * new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The application context, set again before each test.
	 */
	protected Context app;

	@Before
	public void setUpPhone() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the provider under the "media" authority, so MediaStore URIs resolve to
		// LegacyMediaStore.
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		// Every data source reports a length of 3000 ms, so a song ends once the clock moves 3000
		// ms past its start. This is why the tests use idleFor(3000).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Main's static fields outlive its activities within one test JVM. They are reset here so
		// that no test sees songs, a player or a notification manager left by an earlier one.
		Main.listSong = new ArrayList<SongInfo>();
		Main.mp = null;
		Main.nowPlaying = null;
		Main.nowPlayingPosition = -1;
		Main.wasPlaying = false;
		Main.isRunningInBackground = false;
		Main.manager = null;
		RingtonesActivity.mediaController = null;
		SettingsActivity.completionListener = null;
		// Points the static field at the same "appSettings" file that settings() opens, so tests
		// and the app read one store.
		ReflectionHelpers.setStaticField(SettingsActivity.class, "prefs", settings());
	}

	protected SharedPreferences settings() {
		return app.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
	}

	protected Main startMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Starts a tab's activity from the tab's own intent, as TabHost does. */
	protected <T extends Activity> T startTab(Main main, String label, Class<T> type) {
		// The tag is "tab" plus the label, for example "tabRingtones".
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tab" + label)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Main with its first tab, as the app shows it at start. */
	protected RingtonesActivity startRingtones() {
		return startTab(startMain(), "Ringtones", RingtonesActivity.class);
	}

	protected static File songFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "Ahla Shealat 2015/" + fileName);
	}

	/** Puts a downloaded song on the SD card. */
	protected static File putSong(String fileName) throws IOException {
		File file = songFile(fileName);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// 2048 zero bytes, enough for the file to exist. The shadow player takes its media info
		// from the provider set in setUpPhone, not from the file.
		out.write(new byte[2048]);
		out.close();
		return file;
	}

	/** The media scanner's part: a row in the media store for a file on the SD card. */
	protected void scan(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		app.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	/** How many rows the media store has for a file. */
	protected int mediaRows(File file) {
		Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
				null, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() }, null);
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.songList);
	}

	/** The row that the list shows at this place, with its listeners. */
	protected static View row(Activity activity, int position) {
		ListView list = list(activity);
		// With a null convertView each call builds a fresh row. Call it again after the data
		// changes rather than reusing an older row.
		return list.getAdapter().getView(position, null, list);
	}

	protected static String controllerTitle() {
		// Reads the controller's private field "title" by reflection, so renaming that field
		// breaks this helper.
		return ((TextView) ReflectionHelpers.getField(RingtonesActivity.mediaController, "title")).getText().toString();
	}

	protected static void idle() {
		// Runs the tasks that are due without moving the clock. Delayed ones, such as a song's
		// end, need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static void answerLatestDialog(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Runs what the click posted to the main looper before the caller asserts.
		idle();
	}
}
