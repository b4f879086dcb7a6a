/*
 * Robolectric tests that drive the song actions screen, the contact picker and the settings screen
 * through their views and check the results in preferences, the media store, system settings, the
 * content resolver and toasts. Most tests start Main with the Ringtones and Downloads tabs over
 * one downloaded song and open the actions screen from the Downloads row, taking each started
 * activity from its shadow and building it with that intent. Shared helpers and the app field come
 * from AppTestBase.
 */
package com.rendabex.ahla.shealat2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.startapp.android.publish.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

/** J7 song actions, J8 assign to a contact, J9 settings. */
public class ActionsSettingsTest extends AppTestBase {

	/**
	 * Set by startWithADownload; openActions uses its first row.
	 */
	private DownloadsActivity downloadsTab;

	/** Main with its Ringtones and Downloads tabs, the first song downloaded. */
	private File startWithADownload() throws Exception {
		// Written before Main starts, so the first song can appear in the Downloads tab, which
		// lists only songs marked downloaded.
		File file = putSong("1.mp3");
		Main main = startMain();
		// Ringtones starts first because its onCreate creates the static controller.
		startTab(main, "Ringtones", RingtonesActivity.class);
		downloadsTab = startTab(main, "Downloads", DownloadsActivity.class);
		return file;
	}

	private QuickActionActivity openActions() {
		// Clicking the actions button must start an activity carrying the song's identifier "1" as
		// its "id" extra; that intent is then run through setup.
		row(downloadsTab, 0).findViewById(R.id.btnActions).performClick();
		Intent open = shadowOf(downloadsTab).getNextStartedActivity();
		assertEquals("1", open.getStringExtra("id"));
		return Robolectric.buildActivity(QuickActionActivity.class, open).setup().get();
	}

	private void rename(QuickActionActivity actions, String name) {
		actions.findViewById(R.id.change_ringtone_name).performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
	}

	private String flag(File file, String column) {
		// Reads one column of the media store row whose DATA is the file's absolute path, or null
		// when there is no such row.
		Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { column }, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() }, null);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	@Test
	public void renameShowsTheNewNameEverywhereAndKeepsItButNotAnEmptyOne() throws Exception {
		startWithADownload();
		row(downloadsTab, 0).performClick();
		QuickActionActivity actions = openActions();
		// Before any rename the title is the song's name, as no alias is stored yet.
		assertEquals("Shela Al Fajr", ((TextView) actions.findViewById(R.id.labelTitle)).getText().toString());

		// A rename must reach the actions title, the shared song object, the Downloads row, the
		// "alias" preferences under the identifier and the controller title.
		rename(actions, "Morning");
		assertEquals("Morning", ((TextView) actions.findViewById(R.id.labelTitle)).getText().toString());
		assertEquals("Morning", Main.listSong.get(0).getAlias());
		assertEquals("Morning", ((TextView) row(downloadsTab, 0).findViewById(R.id.txtSongName)).getText().toString());
		assertEquals("Morning", app.getSharedPreferences("alias", 0).getString("1", null));
		assertEquals("Morning", controllerTitle());

		// An empty name is refused, so the earlier alias stays.
		rename(actions, "");
		assertEquals("Morning", Main.listSong.get(0).getAlias());
	}

	@Test
	public void songBecomesRingtoneNotificationOrAlarmSound() throws Exception {
		File download = startWithADownload();
		QuickActionActivity actions = openActions();
		// A download that is gone sets nothing and leaves no copy, so a later try copies it anew.
		download.delete();
		actions.findViewById(R.id.phone_ringtone).performClick();
		assertEquals("Ringtone could not be set", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Ringtones/1.mp3").exists());
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		putSong("1.mp3");
		// Each case: the button, the folder under external storage where the copy goes, the media
		// store flag set on the copy and the system setting that must end with the copy's media
		// id.
		Object[][] cases = {
				{ R.id.phone_ringtone, "Ringtones", MediaStore.Audio.Media.IS_RINGTONE, Settings.System.RINGTONE },
				{ R.id.notification_ringtone, "notifications", MediaStore.Audio.Media.IS_NOTIFICATION, Settings.System.NOTIFICATION_SOUND },
				{ R.id.alarm_ringtone, "alarms", MediaStore.Audio.Media.IS_ALARM, Settings.System.ALARM_ALERT } };
		for (Object[] c : cases) {
			actions.findViewById((Integer) c[0]).performClick();
			File copy = new File(Environment.getExternalStorageDirectory(), c[1] + "/1.mp3");
			assertEquals(2048, copy.length());
			assertEquals("1", flag(copy, (String) c[2]));
			String id = flag(copy, MediaStore.Audio.Media._ID);
			// The setting holds a content URI whose last segment is the copy's media id.
			assertTrue(Settings.System.getString(app.getContentResolver(), (String) c[3]).endsWith("/" + id));
		}
	}

	@Test
	public void shareSendsTheDownloadAndDeleteRemovesTheRingtoneCopy() throws Exception {
		File file = startWithADownload();
		QuickActionActivity actions = openActions();
		actions.findViewById(R.id.share_ringtone).performClick();
		Intent chooser = shadowOf(actions).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent is wrapped in a chooser; its stream is the downloaded file itself, not
		// a copy.
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		actions.findViewById(R.id.phone_ringtone).performClick();
		File copy = new File(Environment.getExternalStorageDirectory(), "Ringtones/1.mp3");
		assertEquals(1, mediaRows(copy));
		// Deleting removes the Ringtones copy and its media row but keeps the download.
		actions.findViewById(R.id.del_ringtone).performClick();
		assertFalse(copy.exists());
		assertEquals(0, mediaRows(copy));
		assertTrue(file.exists());
	}

	@Test
	public void actionsScreenShowsTheBannerAndTheChosenBackground() throws Exception {
		startWithADownload();
		Uri image = Uri.parse("content://gallery/images/7");
		// The stream only has to open for the stored URI to be used; the background must then be a
		// bitmap and the StartApp banner the parent's last child.
		shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(new byte[16]));
		settings().edit().putString("backgroundUri", image.toString()).commit();
		ViewGroup parent = (ViewGroup) openActions().findViewById(R.id.relativeLayoutParent);
		assertTrue(parent.getBackground() instanceof BitmapDrawable);
		assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof Banner);
	}

	@Test
	public void pickedContactGetsTheSongAsRingtone() throws Exception {
		File file = startWithADownload();
		QuickActionActivity actions = openActions();
		actions.findViewById(R.id.contact_ringtone).performClick();
		// Contact assignment goes through SelectContactActivity, which must at once request a pick
		// from the contacts URI.
		SelectContactActivity select = Robolectric
				.buildActivity(SelectContactActivity.class, shadowOf(actions).getNextStartedActivity()).setup().get();
		Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5");
		// Returning contact 5 must end in an update of that contact's URI whose custom ringtone
		// ends with the media id of the downloaded file itself, which is flagged as a ringtone,
		// and the picker activity must be finishing.
		shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		List<ShadowContentResolver.UpdateStatement> updates = shadowOf(app.getContentResolver()).getUpdateStatements();
		ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
		assertEquals(contact, update.getUri());
		String ringtone = update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
		assertTrue(ringtone.endsWith("/" + flag(file, MediaStore.Audio.Media._ID)));
		assertEquals("1", flag(file, MediaStore.Audio.Media.IS_RINGTONE));
		assertTrue(select.isFinishing());
	}

	@Test
	public void settingsOpenFromAListShowTheDownloadsSizeAndGoBack() throws Exception {
		putSong("1.mp3");
		putSong("4.mp3");
		RingtonesActivity ringtones = startRingtones();
		ringtones.findViewById(R.id.settings_button).performClick();
		SettingsActivity settings = Robolectric
				.buildActivity(SettingsActivity.class, shadowOf(ringtones).getNextStartedActivity()).setup().get();
		assertEquals("4 kB", ((TextView) settings.findViewById(R.id.txtDownloadSize)).getText().toString());

		settings.findViewById(R.id.back_button).performClick();
		// The back button finishes only after a delay: the screen is still open right after the
		// click and finishing after 700 ms of idle time.
		assertFalse(settings.isFinishing());
		idleFor(700);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void changedOrRestoredBackgroundIsFollowedByTheListsAndAGoneImageIsRefused() {
		RingtonesActivity ringtones = startRingtones();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.buttonChangeBackground).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		Uri image = Uri.parse("content://gallery/images/7");
		// A supplier returns a new stream on each open, so the URI can be read more than once.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(new byte[16]));
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		idle();
		assertEquals(image.toString(), settings().getString("backgroundUri", null));
		// -1 means the background was not built from a resource; the Ringtones list follows
		// without being resumed.
		assertEquals(-1, backgroundResource(settings));
		assertEquals(-1, backgroundResource(ringtones));

		// Restoring clears the stored URI and returns both screens to splash2.
		settings.findViewById(R.id.restoreBackground).performClick();
		idle();
		assertNull(settings().getString("backgroundUri", null));
		assertEquals(R.drawable.splash2, backgroundResource(settings));
		assertEquals(R.drawable.splash2, backgroundResource(ringtones));

		// An image URI with no registered stream fails to open, so it is refused with a toast and
		// nothing is stored.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/99")));
		assertEquals("File not found", ShadowToast.getTextOfLatestToast());
		assertNull(settings().getString("backgroundUri", null));
	}

	private static int backgroundResource(Activity activity) {
		// Resource id the background drawable was created from, as Robolectric's shadow records
		// it.
		return shadowOf(activity.findViewById(R.id.relativeLayoutParent).getBackground()).getCreatedFromResId();
	}

	@Test
	public void loopAndContinueExcludeEachOtherAndAreKept() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		CheckBox loop = (CheckBox) settings.findViewById(R.id.chk_loop);
		CheckBox next = (CheckBox) settings.findViewById(R.id.chk_continue);
		// Checking continue after loop unchecks loop; the defaults given to getBoolean are the
		// opposite of the expected values, so an absent key fails the asserts.
		loop.performClick();
		next.performClick();
		assertFalse(loop.isChecked());
		assertFalse(settings().getBoolean("chk_loop", true));
		assertTrue(settings().getBoolean("chk_continue", false));

		// A new instance must restore both boxes from preferences.
		SettingsActivity reopened = Robolectric.setupActivity(SettingsActivity.class);
		assertTrue(((CheckBox) reopened.findViewById(R.id.chk_continue)).isChecked());
		assertFalse(((CheckBox) reopened.findViewById(R.id.chk_loop)).isChecked());
		reopened.findViewById(R.id.chk_continue).performClick();
		assertFalse(settings().getBoolean("chk_continue", true));
		// Turning continue off leaves no completion listener set.
		assertNull(SettingsActivity.completionListener);
	}

	@Test
	public void linksOpenTheirPagesAndOfflineTellTheUser() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		settings.findViewById(R.id.more_apps).performClick();
		// The developer link uses the market scheme, and the second link opens the page in
		// facebook_page.
		assertEquals(Uri.parse("market://play.google.com/store/apps/developer?id=Rendabex"),
				shadowOf(settings).getNextStartedActivity().getData());
		settings.findViewById(R.id.more_apps_rev).performClick();
		assertEquals(Uri.parse(app.getString(R.string.facebook_page)), shadowOf(settings).getNextStartedActivity().getData());

		// With no active network the link only shows the connection message and starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		settings.findViewById(R.id.more_apps).performClick();
		assertEquals(app.getString(R.string.ckeck_connection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
