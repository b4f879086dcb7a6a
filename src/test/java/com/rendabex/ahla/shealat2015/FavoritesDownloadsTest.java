/*
 * Tests the star, download and remove buttons on song rows against the tabs, the preferences and
 * the card, each on the fresh phone that AppTestBase sets up. Stars are read back through
 * Main.listSong and the Favorites list, and downloads through the "downloads" preferences, whose
 * key the tests parse as the id of a request held by the DownloadManager in FavoritesActivity.mgr.
 * The completion test plays the download manager by hand: it writes the requested file, marks the
 * request successful, broadcasts ACTION_DOWNLOAD_COMPLETE and idles the main looper so the app can
 * handle it. Removal is checked on disk, in the song list, in the Downloads list and in
 * LegacyMediaStore rows.
 */
package com.rendabex.ahla.shealat2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** J3 and J4 star and download, J5 download done, J6 remove. */
public class FavoritesDownloadsTest extends AppTestBase {

	/**
	 * Pending downloads: the tests read the first key as a download id and expect the file to be
	 * empty once that download is done.
	 */
	private SharedPreferences downloads() {
		return app.getSharedPreferences("downloads", Context.MODE_PRIVATE);
	}

	@Test
	public void starredSongsFillFavoritesAndUnstarringThereAsksThenDropsTheRow() {
		Main main = startMain();
		RingtonesActivity ringtones = startTab(main, "Ringtones", RingtonesActivity.class);
		// Row 1 is the second song, and its star sets the flag on the entry in Main.listSong that
		// both tabs share.
		row(ringtones, 1).findViewById(R.id.btnFavorite).performClick();
		assertTrue(Main.listSong.get(1).isFavorite());
		// The Favorites tab is started after the star, so its list is built with one starred song
		// in it.
		FavoritesActivity favorites = startTab(main, "Favorites", FavoritesActivity.class);
		assertEquals(1, list(favorites).getAdapter().getCount());

		// Unstarring from Favorites asks first: the negative answer keeps the star and the row,
		// and only the positive one clears the flag and empties the list.
		row(favorites, 0).findViewById(R.id.btnFavorite).performClick();
		answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, list(favorites).getAdapter().getCount());
		row(favorites, 0).findViewById(R.id.btnFavorite).performClick();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(Main.listSong.get(1).isFavorite());
		assertEquals(0, list(favorites).getAdapter().getCount());
	}

	@Test
	public void starsAndNamesSurviveARestart() {
		RingtonesActivity ringtones = startRingtones();
		row(ringtones, 3).findViewById(R.id.btnFavorite).performClick();
		// The alias keys count from one, so key "4" names the song at list index 3.
		app.getSharedPreferences("alias", 0).edit().putString("4", "My song").commit();
		// Starting Main again rebuilds Main.listSong from what was stored, so index 3 keeps its
		// star and gains the alias, while index 2, never starred, stays unstarred.
		startMain();
		assertTrue(Main.listSong.get(3).isFavorite());
		assertEquals("My song", Main.listSong.get(3).getAlias());
		assertFalse(Main.listSong.get(2).isFavorite());
	}

	@Test
	public void downloadAsksThenRequestsTheUrlAndRefusesASecondTry() throws Exception {
		RingtonesActivity ringtones = startRingtones();
		row(ringtones, 1).findViewById(R.id.btnDownload).performClick();
		// The download is requested only after the positive answer, and the request's id is the
		// one key in the "downloads" file.
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		long id = Long.parseLong(downloads().getAll().keySet().iterator().next());
		DownloadManager.Request request = shadowOf(FavoritesActivity.mgr).getRequest(id);
		assertEquals(Uri.parse(Main.listSong.get(1).getUrl()), shadowOf(request).getUri());

		// The same row tapped again while its download is pending gets a toast and no second
		// request.
		row(ringtones, 1).findViewById(R.id.btnDownload).performClick();
		assertEquals("File is downloading please wait", ShadowToast.getTextOfLatestToast());

		// Index 2's file is "3.mp3", so putting it on the card makes row 2 count as already
		// downloaded.
		putSong("3.mp3");
		row(ringtones, 2).findViewById(R.id.btnDownload).performClick();
		assertEquals("File already exists", ShadowToast.getTextOfLatestToast());

		// With no active network the app counts as offline, and row 3, which has no file, gets the
		// connection message.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		row(ringtones, 3).findViewById(R.id.btnDownload).performClick();
		assertEquals(app.getString(R.string.ckeck_connection), ShadowToast.getTextOfLatestToast());
		// One request after four taps: only the first tap reached the download manager.
		assertEquals(1, shadowOf(FavoritesActivity.mgr).getRequestCount());
	}

	@Test
	public void finishedDownloadLandsInTheAppFolderAndShowsInDownloads() throws Exception {
		Main main = startMain();
		RingtonesActivity ringtones = startTab(main, "Ringtones", RingtonesActivity.class);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag("tabDownloads")).getContentAsIntent();
		ActivityController<DownloadsActivity> shown = Robolectric.buildActivity(DownloadsActivity.class, tab).setup();
		DownloadsActivity downloadsTab = shown.get();
		// The app opened a second time and closed again: the first Downloads tab shows once more.
		shown.pause();
		// The second instance runs its whole life while the first one is paused, and the list
		// checked at the end belongs to the first one, which must still show the new download.
		Robolectric.buildActivity(DownloadsActivity.class, tab).setup().pause().stop().destroy();
		shown.resume();
		row(ringtones, 2).findViewById(R.id.btnDownload).performClick();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		long id = Long.parseLong(downloads().getAll().keySet().iterator().next());

		// The download manager's part: the file is written, the download reported done.
		DownloadManager.Request request = shadowOf(FavoritesActivity.mgr).getRequest(id);
		ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
		// The destination is the path the app gave in its request, which differs from the app
		// folder where the song must end up.
		File written = new File(shadowRequest.getDestination().getPath());
		written.getParentFile().mkdirs();
		new FileOutputStream(written).close();
		shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling runs the app's handling of the broadcast on the main looper before the checks.
		idle();

		// The written file is moved into the app folder as 3.mp3, the song is flagged downloaded
		// and its pending key is dropped.
		assertTrue(songFile("3.mp3").exists());
		assertFalse(written.exists());
		assertTrue(Main.listSong.get(2).isDownloaded());
		assertTrue(downloads().getAll().isEmpty());
		assertEquals(1, list(downloadsTab).getAdapter().getCount());
		// Tapping the row in the Downloads tab plays the new file.
		row(downloadsTab, 0).performClick();
		assertTrue(Main.mp.isPlaying());
	}

	@Test
	public void removeAsksThenDeletesTheFileButNotWhileItPlays() throws Exception {
		File file = putSong("1.mp3");
		// The media store row lets the test check that removal deletes it too.
		scan(file);
		Main main = startMain();
		startTab(main, "Ringtones", RingtonesActivity.class);
		DownloadsActivity downloadsTab = startTab(main, "Downloads", DownloadsActivity.class);
		// Tapping the row starts the song, so the first press on remove hits the guard for a
		// playing song: a toast, and the file stays.
		row(downloadsTab, 0).performClick();
		row(downloadsTab, 0).findViewById(R.id.btnRemoveDownload).performClick();
		assertEquals(app.getString(R.string.no_remove_when_playing), ShadowToast.getTextOfLatestToast());
		assertTrue(file.exists());

		// Clearing the flag by hand gets past the guard without stopping the player.
		Main.listSong.get(0).setPlaying(false);
		row(downloadsTab, 0).findViewById(R.id.btnRemoveDownload).performClick();
		answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertFalse(Main.listSong.get(0).isDownloaded());
		// Removal also deletes the file's row in the media store and drops it from the Downloads
		// list.
		assertEquals(0, mediaRows(file));
		assertEquals(0, list(downloadsTab).getAdapter().getCount());
	}
}
