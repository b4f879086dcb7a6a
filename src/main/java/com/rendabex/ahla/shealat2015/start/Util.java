/*
 * Builds the song list from the bundled JSON file and tracks downloads in the private "downloads"
 * preferences, keyed by download id with the song identifier as value. storeDownload records an
 * id, isDownloading checks whether an identifier is still pending, and finishDownload, called from
 * MyApp's completion receiver, clears the record and moves a successful file into the app's
 * folder. It relies on FavoritesActivity.mgr and Main.listSong being set before a completion
 * arrives.
 */
package com.rendabex.ahla.shealat2015.start;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.rendabex.ahla.shealat2015.FavoritesActivity;
import com.rendabex.ahla.shealat2015.Main;
import com.rendabex.ahla.shealat2015.R;
import com.rendabex.ahla.shealat2015.RingtonesSharedPreferences;
import com.rendabex.ahla.shealat2015.direct.SongInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Loads the songs from assets/songs.json and keeps the records of the downloads in progress.
 */
public class Util {

	/**
	 * Every song of the data file, at its index, with its star, its alias and whether its file is
	 * in <external storage>/<app_name>/.
	 */
	public ArrayList<SongInfo> getAllSongFromJson(Context context) {
		ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
		RingtonesSharedPreferences stars = new RingtonesSharedPreferences(context);
		SharedPreferences aliases = context.getSharedPreferences("alias", Context.MODE_PRIVATE);
		File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
		try {
			InputStream in = context.getAssets().open("songs.json");
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// file as one string.
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (int i = 0; i < array.length(); i++) {
				JSONObject song = array.getJSONObject(i);
				String id = song.getString("id");
				String name = song.getString("name");
				// The stored alias falls back to the JSON name; the raw resource id is 0 when no
				// raw resource is named after the identifier.
				SongInfo info = new SongInfo(id, name, aliases.getString(id, name), song.getString("url"), i,
						context.getResources().getIdentifier(id, "raw", context.getPackageName()),
						stars.getBoolean(id));
				info.setDownloaded(new File(dir, info.getFileName()).exists());
				songs.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return songs;
	}

	public static boolean checkUriExists(Context context, Uri uri) {
		try {
			// Opening and closing a stream is the existence test; a null stream throws on close
			// and also counts as missing.
			context.getContentResolver().openInputStream(uri).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static Bitmap decodeUri(Context context, Uri uri) throws FileNotFoundException {
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
	}

	public static boolean isDownloading(Context context, String identifier) {
		// Scans every stored value, so the cost grows with the number of pending downloads.
		return downloads(context).getAll().containsValue(identifier);
	}

	public static void storeDownload(Context context, long downloadId, String identifier) {
		downloads(context).edit().putString(String.valueOf(downloadId), identifier).commit();
	}

	/**
	 * Moves the file of a successful download to <external storage>/<app_name>/<fileName>, marks
	 * the song downloaded and refreshes the lists; the record is cleared whatever the outcome.
	 */
	public static void finishDownload(Context context, long downloadId) {
		String identifier = downloads(context).getString(String.valueOf(downloadId), null);
		if (identifier == null) {
			return;
		}
		// The record is removed before the status check, so a failed download also stops counting
		// as pending.
		downloads(context).edit().remove(String.valueOf(downloadId)).commit();
		Cursor cursor = FavoritesActivity.mgr.query(new DownloadManager.Query().setFilterById(downloadId));
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
				== DownloadManager.STATUS_SUCCESSFUL) {
			File from = new File(Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
			File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
			dir.mkdirs();
			for (SongInfo song : Main.listSong) {
				// renameTo returns false when the move fails, such as across file systems, and
				// then the song stays not downloaded and no broadcast is sent.
				if (song.getIdentifier().equals(identifier) && from.renameTo(new File(dir, song.getFileName()))) {
					song.setDownloaded(true);
					context.sendBroadcast(new Intent("REFRESH_LIST"));
				}
			}
		}
		cursor.close();
	}

	private static SharedPreferences downloads(Context context) {
		return context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
	}
}
