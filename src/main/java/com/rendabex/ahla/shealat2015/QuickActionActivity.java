/*
 * Shows the actions for one downloaded track, chosen by the "position" extra as an index into the
 * shared ListDownloadsAdapter.items list. The actions are rename, set as phone ringtone,
 * notification or alarm, pick per contact, share and delete. Each set-as action copies the track
 * from the app's folder on external storage into a shared folder for that sound type, or into the
 * cache directory when storage is not mounted. It then asks the media scanner to index the copy,
 * finds or inserts a media store row with the matching flag, and makes that row's URI the system
 * default. Rename updates the in-memory item, the "alias" preferences and Main.listSong together,
 * then broadcasts "REFRESH_LIST" so lists can redraw. The background comes from a URI saved in
 * "appSettings", falling back to a bundled drawable.
 */
package com.rendabex.ahla.shealat2015;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendabex.ahla.shealat2015.direct.SongInfo;
import com.rendabex.ahla.shealat2015.start.Util;
import com.startapp.android.publish.banner.Banner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen for one track; every handler reads the item through position at click time, so the index
 * must still be valid in ListDownloadsAdapter.items when a button is pressed.
 */
public class QuickActionActivity extends Activity {

	/**
	 * Kept as a field so the rename dialog can update the header after the alias changes.
	 */
	private TextView labelTitle;
	/**
	 * Index into ListDownloadsAdapter.items, taken from the launching intent; getInt yields 0 when
	 * the extra is absent.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_action);

		// The launching intent must carry extras, or the next line fails; "id" is only logged,
		// while "position" selects the item.
		Bundle extras = getIntent().getExtras();
		String identifier = extras.getString("id");
		position = extras.getInt("position");
		Log.e("DEB", "intent for " + identifier);

		ImageButton back_button = (ImageButton) findViewById(R.id.back_button);
		back_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		labelTitle = (TextView) findViewById(R.id.labelTitle);
		// The header shows the alias, which the rename action below can change.
		labelTitle.setText(ListDownloadsAdapter.items.get(position).getAlias());

		Button change_ringtone_name = (Button) findViewById(R.id.change_ringtone_name);
		change_ringtone_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog's text field is prefilled with the current alias so the user edits
				// rather than retypes it.
				AlertDialog.Builder alert = new AlertDialog.Builder(QuickActionActivity.this);

				alert.setTitle(getResources().getString(R.string.change_track_name_title));

				final EditText input = new EditText(QuickActionActivity.this);
				input.setText(ListDownloadsAdapter.items.get(position).getAlias());
				alert.setView(input);

				alert.setPositiveButton(getResources().getString(R.string.confirm_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String alias = input.getText().toString();

								// Empty input leaves everything unchanged; text made only of
								// spaces is not trimmed and is saved as typed.
								if ((null != alias) && (!alias.equals(""))) {
									ListDownloadsAdapter.items.get(position).setAlias(alias);

									// The alias is stored under the item's identifier, and commit
									// writes it synchronously before the dialog closes.
									SharedPreferences prefsAlias = getSharedPreferences("alias", MODE_PRIVATE);
									SharedPreferences.Editor editor = prefsAlias.edit();
									editor.putString(ListDownloadsAdapter.items.get(position).getIdentifier(), alias);
									editor.commit();

									// Main.listSong is a separate list indexed by the item's own
									// getPosition(), not by this screen's position; both lists
									// must get the new alias to stay in step.
									Main.listSong.get(ListDownloadsAdapter.items.get(position).getPosition()).setAlias(
											alias);

									// Only the track that is playing also changes the now-playing
									// title and the media controller's title, which therefore must
									// exist at that moment.
									if (ListDownloadsAdapter.items.get(position).isPlaying()) {
										Main.nowPlaying = alias;
										RingtonesActivity.mediaController.setSongTitle(alias);
									}

									// Receivers registered for "REFRESH_LIST" are expected to
									// redraw their lists with the new alias.
									Intent myIntent = new Intent();
									myIntent.setAction("REFRESH_LIST");
									sendBroadcast(myIntent);

									labelTitle.setText(alias);
								}
							}
						});

				alert.setNegativeButton(getResources().getString(R.string.confirm_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

				alert.show();
			}
		});

		Button phone_ringtone = (Button) findViewById(R.id.phone_ringtone);
		phone_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The boolean from setDefaultRingtone only chooses which toast appears; it is
				// false only when the copy of the file fails.
				if (setDefaultRingtone(ListDownloadsAdapter.items.get(position)))
					Toast.makeText(QuickActionActivity.this, "Ringtone set successfully", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(QuickActionActivity.this, "Ringtone could not be set", Toast.LENGTH_LONG).show();
			}
		});

		Button contact_ringtone = (Button) findViewById(R.id.contact_ringtone);
		contact_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing a contact happens in SelectContactActivity, which gets the same index
				// into ListDownloadsAdapter.items.
				Intent intent = new Intent(QuickActionActivity.this, SelectContactActivity.class);
				intent.putExtra("position", position);

				startActivity(intent);
			}
		});

		Button notification_ringtone = (Button) findViewById(R.id.notification_ringtone);
		notification_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern as the ringtone button, using the notifications folder and flag.
				if (setDefaultNotice(ListDownloadsAdapter.items.get(position)))
					Toast.makeText(QuickActionActivity.this, "Notification set successfully", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(QuickActionActivity.this, "Notification could not be set", Toast.LENGTH_LONG).show();
			}
		});

		Button alarm_ringtone = (Button) findViewById(R.id.alarm_ringtone);
		alarm_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same pattern as the ringtone button, using the alarms folder and flag.
				if (setDefaultAlarm(ListDownloadsAdapter.items.get(position)))
					Toast.makeText(QuickActionActivity.this, "Alarm set successfully", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(QuickActionActivity.this, "Alarm could not be set", Toast.LENGTH_LONG).show();
			}
		});

		Button share_ringtone = (Button) findViewById(R.id.share_ringtone);
		share_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareRingtone(ListDownloadsAdapter.items.get(position));
			}
		});

		Button del_ringtone = (Button) findViewById(R.id.del_ringtone);
		del_ringtone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// deleteRingtone returns nothing, so the success toast is shown whether or not a
				// file or row was removed.
				deleteRingtone(ListDownloadsAdapter.items.get(position));
				Toast.makeText(QuickActionActivity.this, "Ringtone deleted from SD card", Toast.LENGTH_LONG).show();
			}
		});

		// Must run after setContentView, because it looks up relativeLayoutParent in the inflated
		// layout.
		updateBackground(this);

		// The banner view is added to the root layout, centred along its bottom edge.
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayoutParent);
		Banner startAppBanner = new Banner(this);
		RelativeLayout.LayoutParams bannerParameters = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bannerParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainLayout.addView(startAppBanner, bannerParameters);
	}

	/**
	 * General form of the set-as actions, copying from a raw resource rather than the app folder.
	 * The folder is picked by the first true flag in the order ringtone, alarm, notification; a
	 * music-only request falls back to "Ringtones".
	 */
	private void setRingtone(SongInfo song, boolean isRingtone, boolean isAlarm, boolean isMusic, boolean isNotification) {
		String dir_str = "Ringtones";
		if (isRingtone)
			dir_str = "Ringtones";
		else if (isAlarm)
			dir_str = "alarms";
		else if (isNotification)
			dir_str = "notifications";

		File sdcard;
		// Without mounted external storage the copy goes to the app's private cache directory
		// instead of a shared folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = new File(Environment.getExternalStorageDirectory(), dir_str);
		} else {
			sdcard = getCacheDir();
		}

		// Creates the target folder on first use.
		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}

		File sound = new File(sdcard, song.getFileName());

		// A file already present under this name is reused as is; its contents are not copied
		// again.
		if (!sound.exists()) {
			try {
				// A failure here is only printed; the FileOutputStream below still tries to create
				// the file, and if it cannot, the catch removes it and returns.
				sound.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				InputStream inputStream = getResources().openRawResource(song.getAudioResource());

				FileOutputStream outputStream = new FileOutputStream(sound);
				// Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
				// loop.
				byte buffer[] = new byte[1024];
				int length = 0;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				outputStream.close();

				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				sound.delete();
				return;
			}
		}

		// The scan request is a broadcast and returns at once, so the query below may run before
		// the scanner has added its row.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sound)));

		// getContentUriForPath chooses the internal or external audio table from the file's path,
		// so cache-dir copies and shared-folder copies go to different tables.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());

		// Keep the flags the file already has in the media store
		{
			String[] selectList = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_RINGTONE,
					MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_MUSIC,
					MediaStore.Audio.Media.IS_NOTIFICATION };
			String where = MediaStore.Audio.Media.DATA + " = ?";
			Cursor cursor = getContentResolver().query(uri, selectList, where,
					new String[] { sound.getAbsolutePath() }, null);

			String strRingtone = null;
			String strAlarm = null;
			String strNotifi = null;
			String strMusic = null;

			// With several rows for the same path, the flags from the last row win.
			while (cursor.moveToNext()) {

				strRingtone = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
				strAlarm = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
				strNotifi = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
				strMusic = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
			}

			// The branch is chosen by the first requested flag; the other flags are switched on
			// when the existing row has them as "1". For example, asking for a notification on a
			// file whose row has IS_ALARM "1" leaves isNotification and isAlarm both true.
			if (isRingtone) {
				if ((strAlarm != null) && strAlarm.equals("1")) {
					isAlarm = true;
				}
				if ((strNotifi != null) && strNotifi.equals("1")) {
					isNotification = true;
				}
				if ((strMusic != null) && strMusic.equals("1")) {
					isMusic = true;
				}
			} else if (isNotification) {
				if ((strAlarm != null) && strAlarm.equals("1")) {
					isAlarm = true;
				}
				if ((strRingtone != null) && strRingtone.equals("1")) {
					isRingtone = true;
				}
				if ((strMusic != null) && strMusic.equals("1")) {
					isMusic = true;
				}
			} else if (isAlarm) {
				if ((strNotifi != null) && strNotifi.equals("1")) {
					isNotification = true;
				}
				if ((strRingtone != null) && strRingtone.equals("1")) {
					isRingtone = true;
				}
				if ((strMusic != null) && strMusic.equals("1")) {
					isMusic = true;
				}
			} else if (isMusic) {
				if ((strNotifi != null) && strNotifi.equals("1")) {
					isNotification = true;
				}
				if ((strRingtone != null) && strRingtone.equals("1")) {
					isRingtone = true;
				}
				if ((strAlarm != null) && strAlarm.equals("1")) {
					isAlarm = true;
				}
			}
		}

		// The row is rebuilt from the file itself, so the stored size always matches the copy on
		// disk.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, song.getName());
		values.put(MediaStore.MediaColumns.SIZE, sound.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// Only one flag column is written, the first true one in the order ringtone, notification,
		// alarm, music, even when the merge above turned on several.
		if (isRingtone)
			values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
		else if (isNotification)
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
		else if (isAlarm)
			values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
		else if (isMusic)
			values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);

		// try to delete it before inserting the new one
		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?",
				new String[] { sound.getAbsolutePath() });

		// The returned URI names the newly inserted row and becomes the default below.
		Uri newUri = getContentResolver().insert(uri, values);

		// Later checks override earlier ones, so notification beats alarm and alarm beats
		// ringtone. With isRingtone and isAlarm both true, type ends as TYPE_ALARM; with no flag
		// true it stays TYPE_ALL.
		int type = RingtoneManager.TYPE_ALL;
		if (isRingtone)
			type = RingtoneManager.TYPE_RINGTONE;
		if (isAlarm)
			type = RingtoneManager.TYPE_ALARM;
		if (isNotification)
			type = RingtoneManager.TYPE_NOTIFICATION;

		RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
	}

	/**
	 * Copies the song from the app's folder on external storage into the shared Ringtones folder,
	 * then makes that copy the default phone ringtone. If the media store already has a row for
	 * the copy flagged as a ringtone, that row is reused; otherwise a new row is inserted. Returns
	 * false, with nothing set, when the copy fails.
	 */
	private boolean setDefaultRingtone(SongInfo song) {
		// Shared ringtone folder name at the root of external storage.
		String dir_str = "Ringtones";
		Uri ringtoneUri = null;
		ContentValues cv = new ContentValues();
		boolean exist = false;

		File sdcard;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = new File(Environment.getExternalStorageDirectory(), dir_str);
		} else {
			sdcard = getCacheDir();
		}

		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}

		// The copy keeps the source's file name, so the same track always maps to the same target
		// path.
		File sound = new File(sdcard, song.getFileName());

		if (!sound.exists()) {
			try {
				sound.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				// Source path is external storage root, then the app_name string, then the file
				// name. A missing source throws, and the catch deletes the empty target and
				// returns false.
				InputStream inputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/"
						+ getString(R.string.app_name) + "/" + song.getFileName()));

				FileOutputStream outputStream = new FileOutputStream(sound);
				byte buffer[] = new byte[1024];
				int length = 0;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				outputStream.close();

				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				sound.delete();
				return false;
			}
		}

		// Indexing is requested before the lookup so a row may already exist for the path; the
		// lookup does not wait for the scan to finish.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sound)));

		// Only the path, id and ringtone flag are needed to decide whether an existing row can be
		// reused.
		String[] selectList = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.IS_RINGTONE };
		String queryString = MediaStore.Audio.Media.DATA + " = ?";
		Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectList,
				queryString, new String[] { sound.getAbsolutePath() }, null);

		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isRingtoneColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
			// Rows for this path without the ringtone flag are skipped; if several have it, the
			// last one's URI is used.
			while (cursor.moveToNext()) {
				String _id = cursor.getString(idIndex);
				String _filePath = cursor.getString(pathIndex);
				// The flag is read as text and counts only when it is exactly "1".
				if (cursor.getString(isRingtoneColumn) != null && cursor.getString(isRingtoneColumn).equals("1")) {
					// The base URI comes from the row's own path, so the row id is appended to the
					// table that path belongs to.
					Uri ringtoneBaseUri = MediaStore.Audio.Media.getContentUriForPath(_filePath);
					ringtoneUri = Uri.withAppendedPath(ringtoneBaseUri, _id);
					exist = true;
				}
			}
			cursor.close();
		}
		if (exist)
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
		else {
			// No reusable row was found, so a new row is inserted with the ringtone flag and the
			// file's current size and title.
			cv.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
			cv.put(MediaStore.MediaColumns.TITLE, song.getName());
			cv.put(MediaStore.MediaColumns.SIZE, sound.length());
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			ringtoneUri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);

		}

		// True whenever the copy exists or was made, whatever the query and insert returned.
		return true;
	}

	/**
	 * Same steps as setDefaultRingtone, but with the "alarms" folder, the IS_ALARM flag and
	 * TYPE_ALARM; returns false only when copying the file fails.
	 */
	private boolean setDefaultAlarm(SongInfo song) {
		String dir_str = "alarms";
		Uri alarmUri = null;
		ContentValues cv = new ContentValues();
		boolean exist = false;

		File sdcard;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = new File(Environment.getExternalStorageDirectory(), dir_str);
		} else {
			sdcard = getCacheDir();
		}

		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}

		File sound = new File(sdcard, song.getFileName());

		if (!sound.exists()) {
			try {
				sound.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				InputStream inputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/"
						+ getString(R.string.app_name) + "/" + song.getFileName()));

				FileOutputStream outputStream = new FileOutputStream(sound);
				byte buffer[] = new byte[1024];
				int length = 0;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				outputStream.close();

				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				sound.delete();
				return false;
			}
		}

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sound)));

		String[] selectList = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.IS_ALARM };
		String queryString = MediaStore.Audio.Media.DATA + " = ?";
		Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectList,
				queryString, new String[] { sound.getAbsolutePath() }, null);

		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isAlarmColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);
			while (cursor.moveToNext()) {
				String _id = cursor.getString(idIndex);
				String _filePath = cursor.getString(pathIndex);
				// Only a row already marked as an alarm is reused; rows with just other flags lead
				// to a new insert.
				if (cursor.getString(isAlarmColumn) != null && cursor.getString(isAlarmColumn).equals("1")) {
					Uri ringtoneBaseUri = MediaStore.Audio.Media.getContentUriForPath(_filePath);
					alarmUri = Uri.withAppendedPath(ringtoneBaseUri, _id);
					exist = true;
				}
			}
			cursor.close();
		}
		if (exist) {
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, alarmUri);
		} else {
			cv.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
			cv.put(MediaStore.MediaColumns.TITLE, song.getName());
			cv.put(MediaStore.MediaColumns.SIZE, sound.length());
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// The new row carries only the alarm flag, so it appears in the system's alarm sound
			// list.
			cv.put(MediaStore.Audio.Media.IS_ALARM, true);
			alarmUri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, alarmUri);

		}

		return true;
	}

	/**
	 * Same steps as setDefaultRingtone, but with the "notifications" folder, the IS_NOTIFICATION
	 * flag and TYPE_NOTIFICATION; returns false only when copying the file fails.
	 */
	private boolean setDefaultNotice(SongInfo song) {
		String dir_str = "notifications";
		Uri noticeUri = null;
		ContentValues cv = new ContentValues();
		boolean exist = false;

		File sdcard;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = new File(Environment.getExternalStorageDirectory(), dir_str);
		} else {
			sdcard = getCacheDir();
		}

		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}

		File sound = new File(sdcard, song.getFileName());

		if (!sound.exists()) {
			try {
				sound.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				InputStream inputStream = new FileInputStream(new File(Environment.getExternalStorageDirectory() + "/"
						+ getString(R.string.app_name) + "/" + song.getFileName()));

				FileOutputStream outputStream = new FileOutputStream(sound);
				byte buffer[] = new byte[1024];
				int length = 0;

				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				outputStream.flush();
				outputStream.close();

				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				sound.delete();
				return false;
			}
		}

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sound)));

		String[] selectList = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.IS_NOTIFICATION };
		String queryString = MediaStore.Audio.Media.DATA + " = ?";
		Cursor cursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selectList,
				queryString, new String[] { sound.getAbsolutePath() }, null);

		if (cursor != null) {
			int idIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isNotificationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);
			while (cursor.moveToNext()) {
				String _id = cursor.getString(idIndex);
				String _filePath = cursor.getString(pathIndex);
				// Only a row already marked as a notification sound is reused; others lead to a
				// new insert.
				if (cursor.getString(isNotificationColumn) != null && cursor.getString(isNotificationColumn).equals("1")) {
					Uri ringtoneBaseUri = MediaStore.Audio.Media.getContentUriForPath(_filePath);
					noticeUri = Uri.withAppendedPath(ringtoneBaseUri, _id);
					exist = true;
				}
			}
			cursor.close();
		}
		if (exist) {
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, noticeUri);
		} else {
			cv.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
			cv.put(MediaStore.MediaColumns.TITLE, song.getName());
			cv.put(MediaStore.MediaColumns.SIZE, sound.length());
			cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			// The new row carries only the notification flag.
			cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

			noticeUri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, noticeUri);
		}

		return true;
	}

	/**
	 * Removes only the copy in the "Ringtones" folder (or the cache directory); copies in the
	 * alarms and notifications folders and the source in the app folder stay.
	 */
	private void deleteRingtone(SongInfo song) {
		File sdcard;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			sdcard = new File(Environment.getExternalStorageDirectory(), "Ringtones");
		} else {
			sdcard = getCacheDir();
		}

		// Creates the folder if absent even though only deletion follows, so a first delete leaves
		// an empty folder.
		if (!sdcard.exists()) {
			sdcard.mkdirs();
		}

		File sound = new File(sdcard, song.getFileName());

		// The media store row is deleted by exact path first, then the file; a missing file or row
		// is skipped without error.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
		getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + " = ?",
				new String[] { sound.getAbsolutePath() });

		if (sound.exists()) {
			sound.delete();
		}
	}

	/**
	 * Shares the track from the app's own folder, not the copy in the ringtone folders, through
	 * the system chooser.
	 */
	private void shareRingtone(SongInfo song) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("audio/*");

		Log.e("LOG", "file name : " + song.getFileName());

		// Built from the same external-storage, app_name and file-name path as the set-as copies
		// use for their source.
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name)
				+ "/" + song.getFileName()));

		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
	}

	/**
	 * Static so other screens whose layout has relativeLayoutParent can apply the same background.
	 * The bundled splash2 drawable is used in three cases: no saved URI, a URI that
	 * Util.checkUriExists rejects, or a decode that throws.
	 */
	static void updateBackground(Activity activity) {
		SharedPreferences appPreferences = activity.getSharedPreferences("appSettings", MODE_PRIVATE);
		String uriString = appPreferences.getString("backgroundUri", null);

		RelativeLayout rl = (RelativeLayout) activity.findViewById(R.id.relativeLayoutParent);

		if (uriString != null) {
			Uri uri = Uri.parse(uriString);

			// The saved image may have been deleted since it was chosen, so its presence is
			// checked before decoding.
			if (Util.checkUriExists(activity, uri)) {
				try {
					Bitmap bitmap = Util.decodeUri(activity, uri);
					Drawable dw = new BitmapDrawable(activity.getResources(), bitmap);

					// setBackground exists only from JELLY_BEAN (API 16) on; older releases need
					// the deprecated setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						rl.setBackgroundDrawable(dw);
					} else {
						rl.setBackground(dw);
					}
				} catch (Exception e) {
					// A failed decode is logged and the default drawable is shown instead of
					// leaving the old background.
					e.printStackTrace();

					if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						rl.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.splash2));
					} else {
						rl.setBackground(activity.getResources().getDrawable(R.drawable.splash2));
					}
				}
			} else {
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					rl.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.splash2));
				} else {
					rl.setBackground(activity.getResources().getDrawable(R.drawable.splash2));
				}
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				rl.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.splash2));
			} else {
				rl.setBackground(activity.getResources().getDrawable(R.drawable.splash2));
			}
		}
	}
}
