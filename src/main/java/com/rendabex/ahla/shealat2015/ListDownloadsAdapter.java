/*
 * Shows the downloaded songs as list rows, plays a chosen song from the app's external folder
 * through the single shared player in Main.mp, and lets the user set a song as default ringtone,
 * notification or alarm, share it, or delete it. getView binds each row and its click listeners; a
 * row click clears the playing flags in Main.listSong and items, records curPosition, then calls
 * playAudioOffline, which replaces Main.mp and calls onRingtonePlay. The setDefault methods copy
 * the download into a per-type folder, look up or insert its MediaStore row and hand that row's
 * Uri to RingtoneManager. State is shared through the static items and curPosition and through
 * Main's static fields. setOnRingtonePlay must be called before any row is played, because
 * playAudioOffline calls onPlay directly.
 */
package com.rendabex.ahla.shealat2015;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendabex.ahla.shealat2015.compute.ActionItem;
import com.rendabex.ahla.shealat2015.compute.QuickAction;
import com.rendabex.ahla.shealat2015.direct.SongInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ListDownloadsAdapter extends ArrayAdapter<SongInfo> {

	private Context context;
	/**
	 * Static index into items of the row last started from a row click. It is set before the play
	 * attempt, so it still points at that row when playback fails. The quick-action handlers act
	 * on this index and SelectContactActivity receives it; until a row is played it stays 0, the
	 * first item.
	 */
	public static int curPosition = 0;

	/**
	 * Static, so the latest constructed adapter replaces the list seen by all instances and by
	 * other classes that read it; the Downloads tab sets it back to its own list when shown.
	 */
	public static ArrayList<SongInfo> items;
	private RingtonesSharedPreferences pref;

	/**
	 * Every holder bound in getView is appended here. A recycled row adds the same holder again,
	 * so entries can repeat, and the clearing loop in the row click only resets icons, so repeats
	 * do no harm.
	 */
	private ArrayList<ViewHolder> listHolder = new ArrayList<ViewHolder>();
	private boolean inRingtones;
	/**
	 * Action ids given to each ActionItem and matched in onItemClick's switch, so they must stay
	 * distinct.
	 */
	private static final int DEFAULT_RINGTONE = 1;
	private static final int ASSIGN_TO_CONTACT = 2;
	private static final int DEFAULT_NOTIFICATION = 3;
	private static final int DEFAULT_ALARM = 4;
	private static final int DELETE_RINGTONE = 5;
	private static final int SHARE_RINGTONE = 6;

	public final static String RINGTONE_PATH = "/media/audio/ringtones/";
	public final static String NOTIFICATION_PATH = "/media/audio/notifications/";
	public final static String ALARM_PATH = "/media/audio/alarms/";
	public final static String RINGTONE_TYPE = "Ringtone";
	public final static String NOTIFICATION_TYPE = "Notification";
	public final static String ALARM_TYPE = "Alarm";

	/* Notified when a downloaded ringtone starts playing */
	interface OnRingtonePlay {

		public void onPlay();

	}

	/**
	 * Set through setOnRingtonePlay and called by playAudioOffline after playback starts.
	 */
	OnRingtonePlay onRingtonePlay;
	static final String TAG = "LOG";

	/**
	 * Caches a row's child views and is stored as the view's tag, so a recycled row is bound
	 * without calling findViewById again.
	 */
	static class ViewHolder {
		private TextView txtName;
		private ImageView btnActions, btnPlayPause, btnRemoveDownload;
	}

	public ListDownloadsAdapter(Context context, int textViewResourceId,
			ArrayList<SongInfo> objects, boolean inRingtones) {
		super(context, textViewResourceId, objects);
		// Kept for resources, system services, toasts, dialogs and starting activities in every
		// method below.
		this.context = context;
		this.items = objects;
		pref = new RingtonesSharedPreferences(context);
		this.inRingtones = inRingtones;
	}

	/**
	 * Only logs. Playback started in playAudioOffline registers
	 * SettingsActivity.completionListener instead.
	 */
	private MediaPlayer.OnCompletionListener playCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.e("HIJANE", "onCompletion executed downloads");
		}
	};

	/**
	 * Each call builds a new six-item QuickAction, inflates a row only when no recycled view is
	 * passed, then binds it from items.get(position), reading the static list rather than getItem.
	 * Every listener captures this call's item and position. Share is added before delete, so the
	 * popup order differs from the id order.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		QuickAction mQuickAction;

		ActionItem defRingtone = new ActionItem(DEFAULT_RINGTONE, context
				.getResources().getString(R.string.phone_ringtone), context
				.getResources()
				.getDrawable(R.drawable.icon_ringtone));

		ActionItem assign = new ActionItem(ASSIGN_TO_CONTACT, context
				.getResources().getString(R.string.contact_ringtone), context
				.getResources()
				.getDrawable(R.drawable.icon_contact));

		ActionItem defNotifi = new ActionItem(DEFAULT_NOTIFICATION, context
				.getResources().getString(R.string.notification_ringtone)
				, context
				.getResources()
				.getDrawable(R.drawable.icon_notify));

		ActionItem defAlarm = new ActionItem(DEFAULT_ALARM, context
				.getResources().getString(R.string.alarm_ringtone), context
				.getResources()
				.getDrawable(R.drawable.icon_alarm));

		ActionItem delRingtone = new ActionItem(DELETE_RINGTONE, context
				.getResources().getString(R.string.del_ringtone), context
				.getResources()
				.getDrawable(R.drawable.icon_delete));

		ActionItem shareRingtone = new ActionItem(SHARE_RINGTONE, context
				.getResources().getString(R.string.share_ringtone), context
				.getResources()
				.getDrawable(R.drawable.icon_share));

		mQuickAction = new QuickAction(context);

		mQuickAction.addActionItem(defRingtone);
		mQuickAction.addActionItem(assign);
		mQuickAction.addActionItem(defNotifi);
		mQuickAction.addActionItem(defAlarm);
		mQuickAction.addActionItem(shareRingtone);
		mQuickAction.addActionItem(delRingtone);

		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction quickAction, int pos,
							int actionId) {

						// here we can filter which action item was clicked with
						// pos or actionId parameter
						switch (actionId) {
							case DEFAULT_RINGTONE:

								setDefaultRingtone(items.get(curPosition));
								Toast.makeText(context, "Ringtone set successfully",
										Toast.LENGTH_LONG).show();

								break;

							case ASSIGN_TO_CONTACT:
								// The "position" extra is an index into the static items list.
								Intent intent = new Intent(context, SelectContactActivity.class);
								intent.putExtra("position", curPosition);
								context.startActivity(intent);
								break;

							case DEFAULT_NOTIFICATION:
								setDefaultNotice(items.get(curPosition));
								Toast.makeText(context, "Notification set successfully",
										Toast.LENGTH_LONG).show();
								break;

							case DEFAULT_ALARM:
								setDefaultAlarm(items.get(curPosition));
								Toast.makeText(context, "Alarm set successfully",
										Toast.LENGTH_LONG).show();
								break;

							case DELETE_RINGTONE:
								deleteRingtone(items.get(curPosition));
								Toast.makeText(context, "Ringtone deleted from SD card",
										Toast.LENGTH_LONG).show();
								break;
							case SHARE_RINGTONE:
								shareRingtone(items.get(curPosition));
								break;
							default:
								break;
						}
					}
				});

		mQuickAction
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {

					}
				});

		View view = convertView;

		if (view == null) {

			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final String listOrientation = context.getResources().getString(
					R.string.list_orientation);

			// The layout is chosen by the list_orientation string resource and matched
			// case-sensitively against "LTR" and "RTL".
			if (listOrientation.equals("LTR"))
				view = li.inflate(R.layout.listelement_downloads_ltr, null);
			else if (listOrientation.equals("RTL"))
				view = li.inflate(R.layout.listelement_downloads_rtl, null);
			else {
				// Any other value inflates a row and then throws, so a bad resource makes the list
				// fail on its first row.
				view = li.inflate(R.layout.listelement_downloads_ltr, null);
				throw new RuntimeException(
						"Bad list_orientation parameter '" + listOrientation
								+ "' in string.xml, possible values are 'RTL' and 'LTR'");
			}

			ViewHolder holder = new ViewHolder();
			holder.txtName = (TextView) view
					.findViewById(R.id.txtSongName);

			holder.btnActions = (ImageView) view.findViewById(R.id.btnActions);
			holder.btnRemoveDownload = (ImageView) view.findViewById(R.id.btnRemoveDownload);
			holder.btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);
			view.setTag(holder);
		}

		// A null entry returns the view without binding it, so a recycled row keeps whatever it
		// showed before.
		final SongInfo item = items.get(position);
		if (item != null) {

			ViewHolder holder = (ViewHolder) view.getTag();

			// Final copy of position for the listener, which passes it to QuickActionActivity as
			// the row index.
			final int p = position;
			// Select playing song
			if (item.isPlaying()) {
				holder.btnPlayPause
						.setBackgroundResource(R.drawable.expand_more_playing);
			} else {
				holder.btnPlayPause.setBackgroundResource(0);
			}

			// Setting any click listener makes the button clickable, so taps on it are taken here
			// and never start the row click below.
			holder.btnPlayPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			holder.btnActions.setBackgroundResource(R.drawable.expand_more_stopped);

			holder.btnActions.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// QuickActionActivity receives the song's identifier and its index in items
					// through the Bundle.
					Intent intent = new Intent(context, QuickActionActivity.class);
					Bundle b = new Bundle();
					b.putString("id", item.getIdentifier());
					b.putInt("position", p);
					intent.putExtras(b);
					context.startActivity(intent);
				}
			});

			holder.btnRemoveDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removal is refused while the song plays, so the file Main.mp is reading is
					// not deleted.
					if (item.isPlaying()) {
						Toast.makeText(
								context,
								context.getString(R.string.no_remove_when_playing),
								Toast.LENGTH_LONG).show();
					} else {
						new AlertDialog.Builder(context)
								.setTitle(
										context.getString(R.string.confirmation_title))
								.setMessage(
										context.getString(R.string.confirmation_remove_download_p1)
												+ " '" + item.getName() + "' "
												+ context.getString(R.string.confirmation_remove_download_p2))
								.setPositiveButton(R.string.confirm_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Order on confirm: delete the MediaStore row and
												// file, clear the downloaded flag on this item and
												// on its Main.listSong entry (getPosition is its
												// index there), then broadcast REFRESH_LIST so
												// listeners redraw. Both flags are cleared even when
												// removeFileFromExternalStorage returns false.
												removeFileFromExternalStorage(item);
												item.setDownloaded(false);
												Main.listSong.get(item
														.getPosition())
														.setDownloaded(false);
												Intent intent = new Intent();
												intent.setAction("REFRESH_LIST");
												context.sendBroadcast(intent);
											}
										}).setNegativeButton(R.string.confirm_no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										})
								.setIcon(R.drawable.remove_download_icon)
								.show();
					}
				}
			});

			// The row shows the alias, while the dialog and the MediaStore title use getName.
			holder.txtName.setText(item.getAlias());

			listHolder.add(holder);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clicking a row that is already playing skips playback and only reaches the
					// loop below, which clears the other rows' icons.
					if (!item.isPlaying()) {
						if (!Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							Toast.makeText(
									context,
									context.getString(R.string.no_sdcard_message),
									Toast.LENGTH_LONG).show();
							return;
						}

						// path
						File dir = new File(Environment.getExternalStorageDirectory()
								+ "/" + context.getString(R.string.app_name)
								+ "/");

						// directory must exist
						if (!dir.exists()) {
							Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
							return;
						}

						// file name
						File file = new File(dir, item.getFileName());
						// This check uses getFileName, while playAudioOffline opens identifier
						// plus the URL's extension. If those name different files, create returns
						// null and that path reports the error.
						if (!file.exists()) {
							Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
							return;
						}

						// Set playing false
						for (int i = 0; i < Main.listSong.size(); i++)
							Main.listSong.get(i).setPlaying(false);

						for (int i = 0; i < items.size(); i++)
							if (items.get(i) != item)
								items.get(i).setPlaying(false);

						// The icon is set before playback is attempted. On failure
						// playAudioOffline broadcasts REFRESH_LIST and the lists are redrawn.
						holder.btnPlayPause
								.setBackgroundResource(R.drawable.expand_more_playing);

						curPosition = position;

						Main.nowPlaying = item.getAlias();
						// A failed play leaves the flags as cleared above, with no song marked
						// playing.
						if (!playAudioOffline(context, item))
							return;
						// item and items.get(position) are normally the same object. The
						// Main.listSong entry is found through getPosition, its index in that
						// list.
						item.setPlaying(true);
						items.get(position).setPlaying(true);
						Main.listSong.get(items.get(position).getPosition())
								.setPlaying(true);

						// update title of the current playing song
						RingtonesActivity.mediaController.setSongTitle(items.get(position).getAlias());
					}

					// Other rows' icons are cleared through their cached holders, including
					// holders of views since recycled.
					for (ViewHolder object : listHolder) {
						if (object != holder)
							object.btnPlayPause.setBackgroundResource(0);
					}
				}
			});

		}

		return view;
	}

	/**
	 * Replaces the single shared player in Main.mp. The previous player is reset and released
	 * first, so only one instance ever holds the audio. Returns false when the file cannot be
	 * played.
	 */
	private boolean playAudioOffline(Context context, final SongInfo item) {
		// reset and release come before create, so the old player's resources are freed before the
		// new one opens.
		if (Main.mp != null) {
			Main.mp.reset();
			Main.mp.release();
		}
		Main.mp = null;

		// Takes the text after the last dot of the URL. For example ".../song.MP3" gives "MP3",
		// lowercased below to "mp3". A URL with no dot gives lastIndexOf -1, so substring(0)
		// returns the whole URL.
		String fileExtension = item.getUrl().substring(item.getUrl().lastIndexOf('.') + 1);

		// Opens <external storage>/<app_name>/<identifier>.<extension>.
		Main.mp = MediaPlayer.create(context, Uri.parse(Environment
				.getExternalStorageDirectory().getPath()
				+ "/"
				+ context.getString(R.string.app_name)
				+ "/"
				+ item.getIdentifier()
				+ "." + fileExtension.toLowerCase()));
		// create gives null for a file that cannot be played: nothing plays, and the lists are
		// drawn again without a playing song.
		if (Main.mp == null) {
			Main.nowPlaying = null;
			context.sendBroadcast(new Intent("REFRESH_LIST"));
			Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
			return false;
		}
		// Returning false means the error is not handled, so MediaPlayer then calls the completion
		// listener as well.
		Main.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		Main.mp.setLooping(false);

		// create returns a player that is already prepared, so this prepare throws
		// IllegalStateException. The exception is printed and playback still starts below.
		try {
			Main.mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Main.mp.start();

		// Index of the playing song in Main.listSong, taken from the item.
		Main.nowPlayingPosition = item.getPosition();

		// Add completed listener
		Main.mp.setOnCompletionListener(SettingsActivity.completionListener);

		// show play controller
		RingtonesActivity.mediaController.show(0);

		onRingtonePlay.onPlay();
		return true;
	}

	@SuppressWarnings("resource")
	private void setRingtone(SongInfo info,
							 boolean rington, boolean alarm, boolean music, boolean notifi) {

		String loc = "Ringtones";

		if (rington)
			loc = "Ringtones";
		else if (alarm)
			loc = "alarms";
		else if (notifi)
			loc = "notifications";

		File dir = null;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), loc);
		else {
			dir = context.getCacheDir();
		}

		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, info.getFileName());

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}

			try {
				InputStream inputStream = context.getResources()
						.openRawResource(info.getAudioResource());

				OutputStream outputStream = new FileOutputStream(file);

				int read = 0;

				byte[] bytes = new byte[1024];

				// Copies in 1024-byte blocks until read returns -1, or 0 at the end of the stream.
				while ((read = inputStream.read(bytes)) > 0) {

					outputStream.write(bytes, 0, read);
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				file.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

		Uri baseUri = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());

		// ======== to check if the file is already ringtone =========

		String[] projection = new String[]{
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_NOTIFICATION
		};

		Cursor c = context.getContentResolver().query(
				baseUri,
				projection,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[]{file.getAbsolutePath()},
				null);

		String strA = null;
		String strR = null;
		String strN = null;
		String strM = null;

		// No null check on c. When several rows match the path, the last row's flags win.
		while (c.moveToNext()) {
			strR = c.getString(c
					.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
			strA = c.getString(c
					.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
			strN = c.getString(c
					.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
			strM = c.getString(c
					.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

		}
		// Only the branch of the first requested type runs, and it copies the other stored flags
		// that equal "1" into the parameters.
		if (rington) {
			if (strA != null) {
				if (strA.equals("1"))
					alarm = true;
			}

			if (strN != null) {
				if (strN.equals("1"))
					notifi = true;
			}

			if (strM != null) {
				if (strM.equals("1"))
					music = true;
			}

		} else if (notifi) {
			if (strA != null) {
				if (strA.equals("1"))
					alarm = true;
			}

			if (strR != null) {
				if (strR.equals("1"))
					rington = true;
			}

			if (strM != null) {
				if (strM.equals("1"))
					music = true;

			}

		} else if (alarm) {
			if (strN != null) {
				if (strN.equals("1"))
					notifi = true;
			}

			if (strR != null) {
				if (strR.equals("1"))
					rington = true;
			}

			if (strM != null) {
				if (strM.equals("1"))
					music = true;
			}

		} else if (music) {
			if (strN != null) {
				if (strN.equals("1"))
					notifi = true;
			}

			if (strR != null) {
				if (strR.equals("1"))
					rington = true;
			}

			if (strA != null) {
				if (strA.equals("1"))
					alarm = true;
			}

		}

		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, info.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		// Only one flag is written, by priority ringtone, notification, alarm, music, even when
		// several parameters are true.
		if (rington) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, rington);
		} else if (notifi)
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notifi);

		else if (alarm)
			values.put(MediaStore.Audio.Media.IS_ALARM, alarm);

		else if (music)
			values.put(MediaStore.Audio.Media.IS_MUSIC, music);

		// Replace the existing entry in the database
		context.getContentResolver().delete(baseUri,
				MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});

		Uri newUri = context.getContentResolver().insert(baseUri, values);

		// The later ifs override the earlier ones, so notification beats alarm and alarm beats
		// ringtone. With no flag true the type stays TYPE_ALL.
		int type = RingtoneManager.TYPE_ALL;

		if (rington)
			type = RingtoneManager.TYPE_RINGTONE;
		if (alarm)
			type = RingtoneManager.TYPE_ALARM;
		if (notifi)
			type = RingtoneManager.TYPE_NOTIFICATION;

		RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);

	}

	@SuppressWarnings("resource")
	private void setDefaultRingtone(final SongInfo info) {

		String loc = "Ringtones";
		File dir = null;

		ContentValues values = new ContentValues();

		boolean exist = false;
		Uri uri = null;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), loc);
		else {
			dir = context.getCacheDir();
		}

		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, info.getFileName());

		// A file already present under this name is reused as it is, so only the first set for a
		// file name copies it.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				// Source is the downloaded file in <external>/<app_name>/.
				String downloadingFileName = Environment
						.getExternalStorageDirectory() + "/"
						+ context.getString(R.string.app_name) + "/"
						+ info.getFileName();

				File downloadingFile = new File(downloadingFileName);

				InputStream inputStream = new FileInputStream(downloadingFile);
				OutputStream outputStream = new FileOutputStream(file);

				int read = 0;
				byte[] bytes = new byte[1024];
				while ((read = inputStream.read(bytes)) > 0) {

					outputStream.write(bytes, 0, read);
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				file.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

		String projection[] = new String[]{
				MediaStore.Audio.AudioColumns.DATA,
				MediaStore.Audio.AudioColumns._ID,
				MediaStore.Audio.AudioColumns.IS_RINGTONE
		};


		Cursor ce = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null);

		if (ce != null) {
			int idIndex = ce.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
			int pathIndex = ce.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
			int isRingtoneColumn = ce.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE);

			// When several rows qualify, the last one's id is used.
			while (ce.moveToNext()) {

				String absolutePath = ce.getString(pathIndex);

				if (ce.getString(isRingtoneColumn) != null) {
					if (ce.getString(isRingtoneColumn).equals("1")) {
						// The Uri is the content Uri for that path's volume with the row id
						// appended.
						Uri filesUri = MediaStore.Audio.Media.getContentUriForPath(absolutePath);
						String id = ce.getString(idIndex);
						uri = Uri.withAppendedPath(filesUri, id);
						exist = true;
					}
				}
			}
			ce.close();
		}

		// A row at this path whose IS_RINGTONE is not "1" does not count, so a second row for the
		// same path is inserted.
		if (exist) {
			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_RINGTONE, uri);
		} else {

			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, info.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

			uri = context.getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_RINGTONE, uri);
		}
	}

	@SuppressWarnings("resource")
	private void setDefaultAlarm(final SongInfo info) {

		String loc = "alarms";
		File dir = null;

		ContentValues values = new ContentValues();

		boolean exist = false;
		Uri uri = null;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), loc);
		else {
			dir = context.getCacheDir();
		}

		if (!dir.exists())
			dir.mkdirs();

		File file = new File(dir, info.getFileName());

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				String downloadingFileName = Environment
						.getExternalStorageDirectory() + "/"
						+ context.getString(R.string.app_name) + "/"
						+ info.getFileName();

				File downloadingFile = new File(downloadingFileName);

				InputStream inputStream = new FileInputStream(downloadingFile);
				OutputStream outputStream = new FileOutputStream(file);

				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) > 0) {
					outputStream.write(bytes, 0, read);
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				file.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

		String projection[] = new String[]{
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.IS_ALARM
		};

		Cursor ce = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null);

		if (ce != null) {
			int idIndex = ce.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIndex = ce.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isAlarmColumn = ce.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM);
			while (ce.moveToNext()) {

				String absolutePath = ce.getString(pathIndex);

				if (ce.getString(isAlarmColumn) != null) {
					if (ce.getString(isAlarmColumn).equals("1")) {
						Uri filesUri = MediaStore.Audio.Media
								.getContentUriForPath(absolutePath);
						String id = ce.getString(idIndex);
						uri = Uri.withAppendedPath(filesUri, id);
						exist = true;
					}
				}
			}
			ce.close();
		}

		if (exist) {
			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_ALARM, uri);
		} else {

			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, info.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_ALARM, true);

			uri = context.getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_ALARM, uri);
		}
	}

	@SuppressWarnings("resource")
	private void setDefaultNotice(final SongInfo info) {

		String loc = "notifications";
		File dir = null;

		ContentValues values = new ContentValues();

		boolean exist = false;
		Uri uri = null;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), loc);
		else {
			dir = context.getCacheDir();
		}
		if (!dir.exists())
			dir.mkdirs();
		File file = new File(dir, info.getFileName());

		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			try {
				String downloadingFileName = Environment
						.getExternalStorageDirectory() + "/"
						+ context.getString(R.string.app_name) + "/"
						+ info.getFileName();

				File downloadingFile = new File(downloadingFileName);

				InputStream inputStream = new FileInputStream(downloadingFile);
				OutputStream outputStream = new FileOutputStream(file);

				int read = 0;

				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) > 0) {
					outputStream.write(bytes, 0, read);
				}

				outputStream.flush();
				outputStream.close();
				inputStream.close();
			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				file.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

		String projection[] = new String[]{
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.IS_NOTIFICATION
		};

		Cursor ce = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.AudioColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null);
		if (ce != null) {
			int idIndex = ce.getColumnIndex(MediaStore.Audio.Media._ID);
			int pathIndex = ce.getColumnIndex(MediaStore.Audio.Media.DATA);
			int isNotificationColumn = ce.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
			while (ce.moveToNext()) {

				String absolutePath = ce.getString(pathIndex);

				if (ce.getString(isNotificationColumn) != null) {
					if (ce.getString(isNotificationColumn).equals("1")) {
						Uri filesUri = MediaStore.Audio.Media.getContentUriForPath(absolutePath);
						String id = ce.getString(idIndex);
						uri = Uri.withAppendedPath(filesUri, id);
						exist = true;
					}
				}
			}
			ce.close();
		}

		if (exist) {
			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_NOTIFICATION, uri);
		} else {
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, info.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

			uri = context.getContentResolver().insert(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_NOTIFICATION, uri);
		}
	}

	/**
	 * Removes only the copy in the Ringtones folder, or in the cache dir when storage is not
	 * mounted, with its MediaStore rows. Copies in the alarms or notifications folders and the
	 * download itself are left in place.
	 */
	private void deleteRingtone(SongInfo info) {
		String loc = "Ringtones";
		File dir = null;

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			dir = new File(Environment.getExternalStorageDirectory(), loc);
		else {
			dir = context.getCacheDir();
		}
		// mkdirs creates the folder even though the call only deletes from it.
		if (!dir.exists())
			dir.mkdirs();

		Log.d(TAG, "dir:" + dir.getPath());

		File file = new File(dir, info.getFileName());

		Log.d(TAG, "file name:" + info.getFileName());
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());
		// The rows are deleted before the file, and this runs whether or not the file exists.
		context.getContentResolver().delete(
				uri,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[]{file.getAbsolutePath()});

		if (file.exists()) {
			file.delete();
		}
	}

	public void setOnRingtonePlay(OnRingtonePlay onRingtonePlay) {
		this.onRingtonePlay = onRingtonePlay;
	}

	private void shareRingtone(SongInfo info) {

		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

		sharingIntent.setType("audio/*");
		Log.e("LOG", "file name : " + info.getFileName());

		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" +
				context.getString(R.string.app_name) + "/" + info.getFileName()));
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

		context.startActivity(Intent.createChooser(sharingIntent, context
				.getResources().getString(R.string.share_using)));
	}

	/**
	 * True when an active network is connected or connecting, and false when there is none.
	 */
	public boolean isOnline() {

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {

			return true;
		}
		return false;
	}

	/**
	 * Deletes the MediaStore rows and the downloaded file. It returns false with a toast when
	 * storage is not mounted, and returns false when the folder is missing or the file is absent.
	 * It returns true once delete has been called on an existing file, whatever delete returns.
	 */
	private boolean removeFileFromExternalStorage(SongInfo songInfo) {
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context,
					context.getString(R.string.no_sdcard_message),
					Toast.LENGTH_SHORT).show();

			return false;
		}

		// path
		File dir = new File(Environment.getExternalStorageDirectory() + "/"
				+ context.getString(R.string.app_name) + "/");

		// directory must exist
		if (!dir.exists()) {
			return false;
		}

		// file name
		File file = new File(dir, songInfo.getFileName());

		// The rows are deleted once the folder exists, even when the file itself is already gone.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(file
				.getAbsolutePath());
		context.getContentResolver().delete(
				uri,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[]{file.getAbsolutePath()});
		if (file.exists()) {
			file.delete();
			Log.e("DEB", "deleting downloaded file name:" + songInfo.getFileName());
			return true;
		}

		return false;
	}

}
