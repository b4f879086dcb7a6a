/*
 * Binds a list of SongInfo entries to favorite rows and runs what a row's buttons and taps
 * trigger: toggling the favorite flag, queueing a download, and playing the song from local
 * storage or streaming it from its URL. Playback, favorite and playing flags are kept in step
 * across several places: the row's SongInfo, the entry in Main.listSong at the song's
 * getPosition(), the preferences, and the player held in Main.mp. Both play paths call
 * onRingtonePlay.onPlay() without a null check and use RingtonesActivity.mediaController, so
 * setOnRingtonePlay must be called and that controller must exist before any row is tapped. Helper
 * methods copy a raw resource to storage, register it in MediaStore and set it as the default
 * ringtone, alarm or notification sound.
 */
package com.rendabex.ahla.shealat2015;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import com.rendabex.ahla.shealat2015.start.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The constructor passes the same ArrayList to the ArrayAdapter superclass and to items. Changes
 * made to SongInfo objects through items therefore show up the next time the rows are drawn.
 */
public class ListFavoritesAdapter extends ArrayAdapter<SongInfo> {
	static final String TAG = "LOG";

	private Context context;
	private ArrayList<SongInfo> items;
	/**
	 * Stores each song's favorite flag, keyed by the song's identifier. The favorite button writes
	 * it together with the in-memory flags.
	 */
	private RingtonesSharedPreferences pref;
	/**
	 * When false, removing a favorite broadcasts "REMOVE_SONG" so that receivers of that action
	 * can react. When true, no broadcast is sent.
	 */
	private boolean inRingtones;
	/**
	 * Each getView call with a non-null item appends its holder. A recycled row's holder can
	 * therefore appear more than once. The play handlers walk this list to blank the play icon on
	 * every holder other than the tapped one, comparing by identity.
	 */
	private ArrayList<ViewHolder> listHolder = new ArrayList<>();
	/**
	 * Index in items of the row that was last started playing; it starts at 0. Every quick-action
	 * item acts on items.get(curPosition), not on the row the menu was built for.
	 */
	private int curPosition = 0;
	/**
	 * Called once playback has actually started: in onPrepared for streams, and at the end of
	 * playAudioOffline for local files.
	 */
	OnRingtonePlay onRingtonePlay;

	/**
	 * Action ids shared by the ActionItem constructors and the switch in onItemClick. Each value
	 * must stay unique.
	 */
	private static final int DEFAULT_RINGTONE = 1;
	private static final int ASSIGN_TO_CONTACT = 2;
	private static final int DEFAULT_NOTIFICATION = 3;
	private static final int DEFAULT_ALARM = 4;
	private static final int DELETE_RINGTONE = 5;
	private static final int SHARE_RINGTONE = 6;

	public static final String ALARM_PATH = "/media/audio/alarms/";
	public static final String NOTIFICATION_PATH = "/media/audio/notifications/";
	public static final String RINGTONE_PATH = "/media/audio/ringtones/";
	public static final String ALARM_TYPE = "Alarm";
	public static final String RINGTONE_TYPE = "Ringtone";
	public static final String NOTIFICATION_TYPE = "Notification";

	/**
	 * textViewResourceId is only handed to the superclass. getView inflates its own layouts,
	 * chosen by the list_orientation string resource.
	 */
	public ListFavoritesAdapter(Context context, int textViewResourceId,
			ArrayList<SongInfo> objects, boolean inRingtones) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
		this.pref = new RingtonesSharedPreferences(context);
		this.inRingtones = inRingtones;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The six action items and their QuickAction are built again on every getView call, so
		// each binding gets a menu of its own.
		final ActionItem defRingtone = new ActionItem(DEFAULT_RINGTONE,
				context.getResources().getString(R.string.phone_ringtone),
				context.getResources().getDrawable(R.drawable.icon_ringtone));
		final ActionItem assign = new ActionItem(ASSIGN_TO_CONTACT,
				context.getResources().getString(R.string.contact_ringtone),
				context.getResources().getDrawable(R.drawable.icon_contact));
		final ActionItem defNotifi = new ActionItem(DEFAULT_NOTIFICATION,
				context.getResources().getString(R.string.notification_ringtone),
				context.getResources().getDrawable(R.drawable.icon_notify));
		final ActionItem defAlarm = new ActionItem(DEFAULT_ALARM,
				context.getResources().getString(R.string.alarm_ringtone),
				context.getResources().getDrawable(R.drawable.icon_alarm));
		final ActionItem delRingtone = new ActionItem(DELETE_RINGTONE,
				context.getResources().getString(R.string.del_ringtone),
				context.getResources().getDrawable(R.drawable.icon_delete));
		final ActionItem shareRingtone = new ActionItem(SHARE_RINGTONE,
				context.getResources().getString(R.string.share_ringtone),
				context.getResources().getDrawable(R.drawable.icon_share));

		// Items are added in this order, so share comes before delete in the menu.
		final QuickAction mQuickAction = new QuickAction(this.context);
		mQuickAction.addActionItem(defRingtone);
		mQuickAction.addActionItem(assign);
		mQuickAction.addActionItem(defNotifi);
		mQuickAction.addActionItem(defAlarm);
		mQuickAction.addActionItem(shareRingtone);
		mQuickAction.addActionItem(delRingtone);

		// Set listener for action item clicked
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction quickAction, int pos,
					int actionId) {
				// Every case reads the song at curPosition, which is the last row played through
				// this adapter, or row 0 if none has been played. If items is empty, get throws
				// IndexOutOfBoundsException.
				switch (actionId) {
				case DEFAULT_RINGTONE:
					setDefaultRingtone(items.get(curPosition));
					Toast.makeText(context, "Ringtone set successfully", Toast.LENGTH_LONG).show();
					break;
				case ASSIGN_TO_CONTACT:
					// Only the index is passed to SelectContactActivity as the "position" extra,
					// not the song itself.
					Intent in = new Intent(context , SelectContactActivity.class);
					in.putExtra("position",curPosition);
					context.startActivity(in);
					break;
					
				case DEFAULT_NOTIFICATION:
					setDefaultNotice(items.get(curPosition));
					Toast.makeText(context, "Notification set successfully", Toast.LENGTH_LONG).show();
					break;

				case DEFAULT_ALARM:
					setDefaultAlarm(items.get(curPosition));
					Toast.makeText(context, "Alarm set successfully", Toast.LENGTH_LONG).show();
					break;
					
				case SHARE_RINGTONE:
					shareRingtone(items.get(curPosition));
					break;
					
				case DELETE_RINGTONE:
					deleteRingtone(items.get(curPosition));
					Toast.makeText(context, "Ringtone deleted from SD card", Toast.LENGTH_LONG).show();
					break;

				}
			}
		});

		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});

		View view;

		// Only newly inflated rows get a new ViewHolder. A recycled convertView keeps the holder
		// stored in its tag, and that holder is read back below.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String listOrientation = context.getResources().getString(
					R.string.list_orientation);

			// The resource must be exactly "LTR" or "RTL". Any other value throws a
			// RuntimeException, so no row can be drawn.
			if (listOrientation.equals("LTR")) {
				view = li.inflate(R.layout.listelement_favorites_ltr, null);
			} else if (listOrientation.equals("RTL")) {
				view = li.inflate(R.layout.listelement_favorites_rtl, null);
			} else {
				view = li.inflate(R.layout.listelement_favorites_ltr, null);
				throw new RuntimeException(
						"Bad list_orientation parameter '"
								+ listOrientation
								+ "' in string.xml, possible values are 'RTL' and 'LTR'");
			}

			ViewHolder holder = new ViewHolder();
			holder.txtName = (TextView) view.findViewById(R.id.txtSongName);
			holder.btnDownload = (ImageView) view.findViewById(R.id.btnDownload);
			holder.btnFavorite = (ImageView) view.findViewById(R.id.btnFavorite);
			holder.btnPlayPause = (ImageView) view.findViewById(R.id.btnPlayPause);

			view.setTag(holder);
		} else {
			view = convertView;
		}



		// The item is read again for this position, and every listener below is reattached. This
		// makes the closures capture the current item and holder rather than those from the row's
		// previous use.
		final SongInfo item = items.get(position);

		if (item != null) {

			final ViewHolder holder = (ViewHolder) view.getTag();

			if (item.isFavorite()) {
				holder.btnFavorite.setBackgroundResource(R.drawable.favorite_on);
			} else {
				holder.btnFavorite.setBackgroundResource(R.drawable.favorite_off);
			}

			// A row that is not playing shows no play icon (resource 0). A playing row shows the
			// local or online variant, depending on whether the song is downloaded.
			if(!item.isPlaying()){
				holder.btnPlayPause.setBackgroundResource(0);
			} else {
				if(item.isDownloaded()){
					holder.btnPlayPause.setBackgroundResource(R.drawable.expand_more_playing);
				}else{
					holder.btnPlayPause.setBackgroundResource(R.drawable.expand_more_playing_online);
				}
			}

			// Attaching an empty listener replaces whatever listener this recycled view had
			// before.
			holder.btnPlayPause.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


				}
			});

			// Downloaded songs get a disabled download button and a marker character in front of
			// the alias. The else branch puts both back, because a recycled view may still carry
			// the downloaded state.
			if (item.isDownloaded()) {
				holder.btnDownload.setEnabled(false);
				holder.btnDownload.setBackgroundResource(R.drawable.download_file_disabled);
				holder.txtName.setText("\u21E9 " + item.getAlias() );
			} else {
				holder.btnDownload.setEnabled(true);
				holder.btnDownload.setBackgroundResource(R.drawable.download_file);
				holder.txtName.setText(item.getAlias());
			}

			// Removing a favorite asks for confirmation first; adding one happens at once. Both
			// paths update the icon, the SongInfo, the Main.listSong entry at item.getPosition()
			// and the preference keyed by getIdentifier(), all with the same value.
			holder.btnFavorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (item.isFavorite()) {
						new AlertDialog.Builder(ListFavoritesAdapter.this.context)
						.setTitle(
								ListFavoritesAdapter.this.context
								.getString(R.string.confirmation_title))
								.setMessage(
										ListFavoritesAdapter.this.context
										.getString(R.string.confirmation_remove_favorite_p1)
										+ " '"
										+ item.getName()
										+ "' "
										+ ListFavoritesAdapter.this.context
										.getString(R.string.confirmation_remove_favorite_p2))
										.setPositiveButton(R.string.confirm_yes,
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												// Runs only on the positive button. The negative
												// button only cancels the dialog, so all four copies
												// of the flag stay true.
												holder.btnFavorite
												.setBackgroundResource(R.drawable.favorite_off);

												// update SongInfo
												item.setFavorite(false);
												// update Main's shared list
												Main.listSong.get(item.getPosition())
												.setFavorite(false);
												// update SharedPreference
												pref.setBoolean(item.getIdentifier(), false);

												if(!inRingtones){
													Intent broadIntent = new Intent();
													broadIntent.setAction("REMOVE_SONG");
													ListFavoritesAdapter.this.context.sendBroadcast(broadIntent);
												}
											}
										})
										.setNegativeButton(R.string.confirm_no,
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.cancel();
											}
										})
										.setIcon(R.drawable.favorite_off_icon).show();
					} else {
						// No confirmation is asked here. The toast names the song using getName(),
						// not the alias shown in the row.
						holder.btnFavorite.setBackgroundResource(R.drawable.favorite_on);

						// update SongInfo
						item.setFavorite(true);
						// update Main's shared list
						Main.listSong.get(item.getPosition()).setFavorite(true);
						// update SharedPreference
						pref.setBoolean(item.getIdentifier(), true);

						Toast.makeText(
								ListFavoritesAdapter.this.context,
								ListFavoritesAdapter.this.context
								.getString(R.string.favorite_added)
								+ " "
								+ item.getName(), Toast.LENGTH_SHORT).show();
					}

				}
			});

			// The download checks run in this order: network present, not already downloaded, file
			// not already in the app folder, and not already queued according to
			// Util.isDownloading. Only after all four does the confirmation dialog appear.
			holder.btnDownload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isOnline()) {
						if (item.isDownloaded()) {
							return;
						} else {
							// existFile looks in <external storage>/<app_name>/ using
							// getFileName(). Util.isDownloading is asked by identifier, the same
							// key that startDownload stores.
							if(existFile(item)){
								Toast.makeText(context, "File already exists", Toast.LENGTH_LONG).show();
							}else if(Util.isDownloading(context, item.getIdentifier())){
								Toast.makeText(context, "File is downloading please wait", Toast.LENGTH_LONG).show();
							}else{
								new AlertDialog.Builder(ListFavoritesAdapter.this.context)
								.setTitle(ListFavoritesAdapter.this.context.getString(R.string.confirmation_title))
								.setMessage(ListFavoritesAdapter.this.context.getString(R.string.confirmation_download) + " '" + item.getName() + "'")
								.setPositiveButton(R.string.confirm_yes,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										startDownload(item);

										// The button is disabled as soon as the download is
										// queued. The next bind enables it again while
										// item.isDownloaded() is still false.
										holder.btnDownload.setEnabled(false);

									}
								})
								.setNegativeButton(R.string.confirm_no,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.cancel();
									}
								})
								.setIcon(R.drawable.download_file_icon).show(); 
							}
						}
					} else {
						Toast.makeText(
								ListFavoritesAdapter.this.context,
								ListFavoritesAdapter.this.context
								.getString(R.string.ckeck_connection),
								Toast.LENGTH_LONG).show();
					}

				}
			});

			// Registered so that other rows' play handlers can blank this row's play icon.
			this.listHolder.add(holder);

			// A tap plays the song locally when it is downloaded, streams it when the device is
			// online, and otherwise only shows the connection message. Tapping a song that is
			// already playing skips the start but still blanks the other rows' icons.
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item.isDownloaded()) {
						// play locally

						if (!item.isPlaying()) {

							// Storage, folder and file are all checked before any playing flag or
							// the player is touched. A missing file therefore leaves the current
							// playback and flags as they were.
							if (!Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								Toast.makeText(
										ListFavoritesAdapter.this.context,
										ListFavoritesAdapter.this.context
										.getString(R.string.no_sdcard_message),
										Toast.LENGTH_LONG).show();
								return;
							}

							File dir = new File(Environment.getExternalStorageDirectory()
									+ "/" + ListFavoritesAdapter.this.context.getString(R.string.app_name) + "/");
							if(!dir.exists()){
								Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
								return;
							}
							File file = new File(dir, item.getFileName());
							if(!file.exists()){
								Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
								return;
							}

							// Every song in Main.listSong is cleared, but only the other songs in
							// items are cleared. The tapped item keeps its flag until playback has
							// started.
							for (int i = 0; i < Main.listSong.size(); i++) {
								Main.listSong.get(i).setPlaying(false);
							}

							for (int i = 0; i < ListFavoritesAdapter.this.items.size(); i++) {

								if(items.get(i) != item){
									ListFavoritesAdapter.this.items.get(i).setPlaying(false);
								}

							}

							holder.btnPlayPause.setBackgroundResource(R.drawable.expand_more_playing);
							
							// Set before playback is attempted, so quick actions target this song
							// even if playAudioOffline then fails.
							curPosition = position;

							Main.nowPlaying = item.getAlias();

							// When this returns false, the playing flags are not set.
							// playAudioOffline has already cleared Main.nowPlaying and broadcast
							// "REFRESH_LIST".
							if (!playAudioOffline(ListFavoritesAdapter.this.context, item))
								return;

							// item was captured at bind time, while items.get(position) reads the
							// list as it is now. Both are marked, and so is the Main.listSong
							// entry at that song's getPosition().
							item.setPlaying(true);
							items.get(position).setPlaying(true);

							// mark as playing in Main's shared list
							Main.listSong.get(items.get(position).getPosition()).setPlaying(true);

							RingtonesActivity.mediaController.setSongTitle(items.get(position).getAlias());
						}

						for (ViewHolder object : listHolder) {
							if (object != holder) {
								object.btnPlayPause.setBackgroundResource(0);
							}
						}

					} else if (isOnline()) {
						// play online
						if (!item.isPlaying()) {


							for (int i = 0; i < Main.listSong.size(); i++) {
								Main.listSong.get(i).setPlaying(false);
							}

							for (int i = 0; i < ListFavoritesAdapter.this.items.size(); i++) {

								if(items.get(i) != item){
									ListFavoritesAdapter.this.items.get(i).setPlaying(false);
								}

							}

							holder.btnPlayPause.setBackgroundResource(R.drawable.expand_more_playing_online);
							
							curPosition = position;

							Main.nowPlaying = item.getAlias();

							// playAudio only starts asynchronous preparation. The flags and title
							// below are set right away, before the stream is ready and even if
							// preparation later fails.
							playAudio(ListFavoritesAdapter.this.context, item);

							item.setPlaying(true);
							items.get(position).setPlaying(true);

							// mark as playing in Main's shared list
							Main.listSong.get(items.get(position).getPosition()).setPlaying(true);

							RingtonesActivity.mediaController.setSongTitle(items.get(position).getAlias());
						}

						for (ViewHolder object : listHolder) {
							if (object != holder) {
								object.btnPlayPause.setBackgroundResource(0);
							}
						}

					} else {

						Toast.makeText(
								ListFavoritesAdapter.this.context,
								ListFavoritesAdapter.this.context
								.getString(R.string.ckeck_connection),
								Toast.LENGTH_LONG).show();

					}
				}
			});
		}



		return view;
	}

	/**
	 * Only logs. The players created below are given SettingsActivity.completionListener instead.
	 */
	private MediaPlayer.OnCompletionListener playCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.e("HIJANE", "onCompletion executed favorite");

		}
	};

	/**
	 * Streams item.getUrl() through a new player stored in the shared Main.mp. The previous player
	 * is released first, so only one plays at a time. Starting, recording Main.nowPlayingPosition
	 * and calling onPlay all wait for the onPrepared callback.
	 */
	private void playAudio(final Context context, final SongInfo item) {

		if (Main.mp != null) {
			Main.mp.release();
		}

		Main.mp = null;
		Main.mp = new MediaPlayer();

		Main.mp.reset();

		// Returning false tells MediaPlayer the error was not handled. The player then calls its
		// completion listener, if one has been set.
		Main.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Used to get any error-information from the Mediaplayer
			@Override
			public boolean onError(MediaPlayer mediaplayer, int i, int j) {

				return false;
			}
		});

		// Set AudioStreamType to STREAM_MUSIC type cause it is the type used
		// for playing music
		Main.mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// If setDataSource fails, the method still goes on to prepareAsync. An
		// IllegalStateException thrown there is caught below and shown as the same toast.
		try {
			Main.mp.setDataSource(item.getUrl());

		} catch (IllegalArgumentException | SecurityException
				| IllegalStateException e) {

			Toast.makeText(context, "You might not set the URI correctly!",
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The completion listener is attached only once preparation succeeds. A stream that never
		// prepares never reaches it.
		Main.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {

				Main.mp.setLooping(false);
				Main.mp.start();

				Main.nowPlayingPosition = item
						.getPosition();

				Main.mp.setOnCompletionListener(SettingsActivity.completionListener);

				RingtonesActivity.mediaController.show(0);
				onRingtonePlay.onPlay();
			}
		});

		// Shows toasts when buffering starts and ends. Returning false leaves any other handling
		// of the info event unchanged.
		Main.mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {



			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					Log.e("BUF", "Buffering...");
					Toast.makeText(context, "Buffering...", Toast.LENGTH_SHORT).show();
					break;

				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					Toast.makeText(context, "media loaded", Toast.LENGTH_SHORT).show();
					break;

				}


				return false;
			}
		});

		try {

			// Returns at once, and the toast is shown while preparation goes on in the background.
			Main.mp.prepareAsync();

			Toast.makeText(context, "Preparing media...", Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			Toast.makeText(context, "You might not set the URI correctly!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plays the downloaded copy and returns true once start() has been called, or false if
	 * MediaPlayer.create could not open the file. The extension is taken from the URL and
	 * lowercased: for a URL ending in "/Song.MP3" and identifier "abc", the path is <external
	 * storage>/<app_name>/abc.mp3. If the URL contains no '.', lastIndexOf gives -1, the substring
	 * starts at 0, and the whole URL becomes the extension.
	 */
	private boolean playAudioOffline(final Context context, final SongInfo item) {

		if (Main.mp != null) {
			Main.mp.reset();
			Main.mp.release();
		}

		Main.mp = null;

		String fileExtension = item.getUrl().substring(
				item.getUrl().lastIndexOf('.') + 1);
		// Plays <external storage>/<app_name>/<identifier>.<ext>, while the existence check in the
		// row click uses getFileName(); both must name the same file. MediaPlayer.create returns
		// null when the source cannot be opened: nothing plays then, and the lists are drawn again
		// without a playing song.
		Main.mp = MediaPlayer.create(
				context,
				Uri.parse(Environment.getExternalStorageDirectory().getPath()
						+ "/" + context.getString(R.string.app_name)
						+ "/" + item.getIdentifier() + "."
						+ fileExtension.toLowerCase()));
		if (Main.mp == null) {
			Main.nowPlaying = null;
			context.sendBroadcast(new Intent("REFRESH_LIST"));
			Toast.makeText(context, context.getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
			return false;
		}

		// Used to get any error-information from the Mediaplayer
		Main.mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mediaplayer, int i, int j) {

				return false;
			}
		});

		Main.mp.setLooping(false);

		// Exceptions from prepare are only printed and not rethrown, so start() below still runs
		// on the player that create returned.
		try {
			Main.mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Main.mp.start();

		Main.nowPlayingPosition = item
				.getPosition();

		// The same completion listener, from SettingsActivity, is used for streamed playback.
		Main.mp.setOnCompletionListener(SettingsActivity.completionListener);

		RingtonesActivity.mediaController.show(0);
		onRingtonePlay.onPlay();
		return true;
	}

	/**
	 * Copies the song's raw resource into a folder chosen by the flags, then replaces its
	 * MediaStore row. Flags the old row already had are carried over, and the file is set as a
	 * system default. Only the first true flag in the order ringtone, notification, alarm, music
	 * is written to the row. The default type comes from sequential ifs, so the last true flag
	 * wins. Example: with ringtone=true and an old row whose IS_ALARM is "1", alarm becomes true;
	 * IS_RINGTONE is written, and the type ends up as TYPE_ALARM.
	 */
	private void setRingtone(SongInfo song, boolean ringtone, boolean alarm,
			boolean music, boolean notification) {

		// The folder follows the first true flag among ringtone, alarm and notification. Music
		// alone, or no flag at all, falls back to "Ringtones".
		String fileLocation = "";

		if (ringtone) {
			fileLocation = "Ringtones";
		} else if (alarm) {
			fileLocation = "alarms";
		} else if (notification) {
			fileLocation = "notifications";
		} else {
			fileLocation = "Ringtones";
		}



		File tempDir;

		// When external storage is not mounted, the app's cache dir is used instead, and the
		// MediaStore entry points there.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tempDir = new File(Environment.getExternalStorageDirectory(),
					fileLocation);
		} else {
			tempDir = context.getCacheDir();
		}

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// Copy the raw resource into the target dir if it is not there yet

		File outFile = new File(tempDir, song.getFileName());

		// An existing file is reused as it is and not rewritten.
		if (!outFile.exists()) {
			try {
				// A failure to create the file is only printed. The copy is still tried, and if
				// the copy fails, the catch below deletes the file and returns.
				outFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				is = context.getResources().openRawResource(song.getAudioResource());
				OutputStream os = new FileOutputStream(outFile);
				// Copies in 1 KB chunks until read returns -1 at the end of the stream. The zero
				// check also ends the loop.
				byte[] data = new byte[1024];
				int length = -1;
				while ((length = is.read(data)) > 0) {
					os.write(data, 0, length);
				}
				os.flush();
				// Close the input & output stream
				os.close();
				is.close();

			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				outFile.delete();
				return;
			}
		}

		// sendBroadcast does not wait for the media scanner. The query and insert below do not
		// depend on the scan having finished.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));

		// Picks the MediaStore audio table, internal or external, that matches the file's path.
		// The query, delete and insert all use this same URI.
		Uri u = MediaStore.Audio.Media.getContentUriForPath(outFile
				.getAbsolutePath());

		String[] proj = { MediaStore.MediaColumns.DATA,
				MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_NOTIFICATION };
		// Matches the row by exact file path. If several rows match, the loop keeps the flag
		// strings of the last one.
		Cursor cursor = context.getContentResolver()
				.query(u,
						proj,
						MediaStore.MediaColumns.DATA + " = ?",
						new String[] { outFile.getAbsolutePath() }, null);

		String strRingtone = null;
		String strAlarm = null;
		String strNotifi = null;
		String strMusic = null;

		while (cursor.moveToNext()) {

			strRingtone = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
			strAlarm = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
			strNotifi = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
			strMusic = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

		}

		// keep the flags the existing entry already has
		if (ringtone) {
			if (strAlarm != null && strAlarm.equals("1")) {

				alarm = true;
			}
			if (strNotifi != null && strNotifi.equals("1")) {

				notification = true;
			}
			if (strMusic != null && strMusic.equals("1")) {
				music = true;
			}
		} else if (notification) {
			if (strAlarm != null && strAlarm.equals("1")) {

				alarm = true;
			}
			if (strRingtone != null && strRingtone.equals("1")) {

				ringtone = true;
			}
			if (strMusic != null && strMusic.equals("1")) {

				music = true;
			}

		} else if (alarm) {

			if (strNotifi != null && strNotifi.equals("1")) {

				notification = true;
			}
			if (strRingtone != null && strRingtone.equals("1")) {

				ringtone = true;
			}
			if (strMusic != null && strMusic.equals("1")) {

				music = true;
			}

		} else if (music) {

			if (strNotifi != null && strNotifi.equals("1")) {

				notification = true;
			}
			if (strRingtone != null && strRingtone.equals("1")) {

				ringtone = true;
			}
			if (strAlarm != null && strAlarm.equals("1")) {

				alarm = true;
			}

		}

		// The MIME type is always "audio/mp3", whatever the resource's real format.
		ContentValues values = new ContentValues();

		values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, song.getName());
		values.put(MediaStore.MediaColumns.SIZE, outFile.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

		if (ringtone) {
			values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone);
		} else if (notification) {
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification);
		} else if (alarm) {
			values.put(MediaStore.Audio.Media.IS_ALARM, alarm);
		} else if (music) {
			values.put(MediaStore.Audio.Media.IS_MUSIC, music);
		}

		Uri newUri;

		// The old row for this path is deleted before the insert. This leaves one row carrying the
		// merged flags, and newUri points to that fresh row.
		context.getContentResolver().delete(
				u,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[] { outFile.getAbsolutePath() });
		newUri = context.getContentResolver().insert(u, values);

		// TYPE_ALL is kept only when none of the three flags is true, for example when only music
		// was requested.
		int type = RingtoneManager.TYPE_ALL;

		if (ringtone) {
			type = RingtoneManager.TYPE_RINGTONE;

		}
		if (alarm) {
			type = RingtoneManager.TYPE_ALARM;

		}
		if (notification) {
			type = RingtoneManager.TYPE_NOTIFICATION;

		}
		
		RingtoneManager.setActualDefaultRingtoneUri(context, type, newUri);
	}

	/**
	 * Makes the song the default phone ringtone. The resource is copied into "Ringtones" if it is
	 * not there yet, and then a MediaStore row at that path already marked IS_RINGTONE is looked
	 * for. If one is found its URI is reused; otherwise a new row is inserted. setDefaultAlarm and
	 * setDefaultNotice follow the same steps with their own folder, flag column and ringtone type.
	 */
	private void setDefaultRingtone(SongInfo song){

		String fileLocation = "Ringtones";

		File tempDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tempDir = new File(Environment.getExternalStorageDirectory(),
					fileLocation);
		} else {
			tempDir = context.getCacheDir();
		}

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// Copy the raw resource into the target dir if it is not there yet

		File outFile = new File(tempDir, song.getFileName());

		if (!outFile.exists()) {
			try {
				outFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				is = context.getResources().openRawResource(song.getAudioResource());
				OutputStream os = new FileOutputStream(outFile);
				byte[] data = new byte[1024];
				int length = -1;
				while ((length = is.read(data)) > 0) {
					os.write(data, 0, length);
				}
				os.flush();
				// Close the input & output stream
				os.close();
				is.close();

			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				outFile.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));

		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_RINGTONE };

		// Always queries the external audio table, even when the copy went to the cache dir.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 

				projection,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[] { outFile.getAbsolutePath() },
				null);

		boolean exist = false;
		Uri newUri = null;
		// A null cursor counts as no match, so a new row is inserted.
		if(cursor != null ){

			int songIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int songPathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int isRingtoneColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);

			while (cursor.moveToNext()) {

				String currentPath = cursor.getString(songPathColumn);


				// A row at this path that is not marked as a ringtone is ignored, and another row
				// is inserted for the same path. If several rows match, the URI of the last one is
				// used.
				if(cursor.getString(isRingtoneColumn) != null && cursor.getString(isRingtoneColumn).equals("1") ){
					// Builds the item URI by appending the row's _ID to the content URI that
					// matches its path, for example <audio content URI>/42 for _ID 42.
					Uri uriSong = MediaStore.Audio.Media.getContentUriForPath(currentPath);
					newUri = Uri.withAppendedPath(uriSong, cursor.getString(songIdColumn));

					exist = true;



				}		

			}

			cursor.close();

		}

		if(!exist){

			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, song.getName());
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

			newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}



		// newUri is either the URI of the matching row or whatever insert returned. That value
		// becomes the system default ringtone.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

	}

	/**
	 * Same steps as setDefaultRingtone, but with the "alarms" folder, the IS_ALARM column and
	 * TYPE_ALARM.
	 */
	private void setDefaultAlarm(SongInfo song){

		String fileLocation = "alarms";

		File tempDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tempDir = new File(Environment.getExternalStorageDirectory(),
					fileLocation);
		} else {
			tempDir = context.getCacheDir();
		}

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// Copy the raw resource into the target dir if it is not there yet

		File outFile = new File(tempDir, song.getFileName());

		if (!outFile.exists()) {
			try {
				outFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				is = context.getResources().openRawResource(song.getAudioResource());
				OutputStream os = new FileOutputStream(outFile);
				byte[] data = new byte[1024];
				int length = -1;
				while ((length = is.read(data)) > 0) {
					os.write(data, 0, length);
				}
				os.flush();
				// Close the input & output stream
				os.close();
				is.close();

			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				outFile.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));

		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media._ID,MediaStore.Audio.Media.IS_ALARM };

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 

				projection,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[] { outFile.getAbsolutePath() },
				null);

		boolean exist = false;
		Uri newUri = null;
		if(cursor != null ){

			int songIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int songPathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int isAlarmColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);

			while (cursor.moveToNext()) {

				String currentPath = cursor.getString(songPathColumn);


				// Only rows already flagged as an alarm are reused. Otherwise a new row flagged
				// IS_ALARM is inserted below.
				if(cursor.getString(isAlarmColumn) != null && cursor.getString(isAlarmColumn).equals("1") ){
					Uri uriSong = MediaStore.Audio.Media.getContentUriForPath(currentPath);
					newUri = Uri.withAppendedPath(uriSong, cursor.getString(songIdColumn));

					exist = true;



				}		

			}

			cursor.close();

		}

		if(!exist){

			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, song.getName());
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			values.put(MediaStore.Audio.Media.IS_ALARM, true);

			newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}



		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);

	}

	/**
	 * Same steps as setDefaultRingtone, but with the "notifications" folder, the IS_NOTIFICATION
	 * column and TYPE_NOTIFICATION.
	 */
	private void setDefaultNotice(SongInfo song){

		String fileLocation = "notifications";

		File tempDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tempDir = new File(Environment.getExternalStorageDirectory(),
					fileLocation);
		} else {
			tempDir = context.getCacheDir();
		}

		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		// Copy the raw resource into the target dir if it is not there yet

		File outFile = new File(tempDir, song.getFileName());

		if (!outFile.exists()) {
			try {
				outFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			try {
				is = context.getResources().openRawResource(song.getAudioResource());
				OutputStream os = new FileOutputStream(outFile);
				byte[] data = new byte[1024];
				int length = -1;
				while ((length = is.read(data)) > 0) {
					os.write(data, 0, length);
				}
				os.flush();
				// Close the input & output stream
				os.close();
				is.close();

			} catch (Exception e) {
				// A failed copy is removed, so that it is neither set nor reused, and is made again.
				outFile.delete();
				return;
			}
		}

		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outFile)));

		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media._ID,MediaStore.Audio.Media.IS_NOTIFICATION };

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 

				projection,
				MediaStore.MediaColumns.DATA + " = ?",
				new String[] { outFile.getAbsolutePath() },
				null);

		boolean exist = false;
		Uri newUri = null;
		if(cursor != null ){

			int songIdColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int songPathColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			int isNotificationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION);

			while (cursor.moveToNext()) {

				String currentPath = cursor.getString(songPathColumn);


				// Only rows already flagged as a notification are reused. Otherwise a new row
				// flagged IS_NOTIFICATION is inserted below.
				if(cursor.getString(isNotificationColumn) != null && cursor.getString(isNotificationColumn).equals("1") ){
					Uri uriSong = MediaStore.Audio.Media.getContentUriForPath(currentPath);
					newUri = Uri.withAppendedPath(uriSong, cursor.getString(songIdColumn));

					exist = true;



				}		

			}

			cursor.close();

		}

		if(!exist){

			ContentValues values = new ContentValues();

			values.put(MediaStore.MediaColumns.DATA, outFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, song.getName());
			values.put(MediaStore.MediaColumns.SIZE, outFile.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

			newUri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}



		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);

	}
	
	/**
	 * Looks only in the "Ringtones" folder, or the cache dir when storage is not mounted. It
	 * removes every MediaStore row with that file's path, then the file. Copies placed in "alarms"
	 * or "notifications" are left alone.
	 */
	private void deleteRingtone (SongInfo song){
		File tempDir;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			tempDir = new File(Environment.getExternalStorageDirectory(),
					"Ringtones");
		} else {
			tempDir = context.getCacheDir();
		}
		// The folder is created even on this delete path, so the path built below always has an
		// existing parent.
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		Log.d("LOG", "dir:" + tempDir.getPath());

		File outFile = new File(tempDir, song.getFileName());
		Log.d("LOG", "file name:" + song.getFileName());
		
		Uri u = MediaStore.Audio.Media.getContentUriForPath(outFile
				.getAbsolutePath());
		// The MediaStore row is removed before the file, and by path, so this works even when the
		// file is already gone.
		context.getContentResolver().delete(u, MediaStore.MediaColumns.DATA + " = ?", new String[] { outFile.getAbsolutePath() });

		if (outFile.exists()) {
			outFile.delete();
		}
	}

	/**
	 * Holds the four views looked up once per inflated row. It is stored in the row's tag and read
	 * back when the row is recycled.
	 */
	static class ViewHolder {
		private TextView txtName;
		private ImageView btnDownload;
		private ImageView btnFavorite;
		private ImageView btnPlayPause;
	}

	/**
	 * Implemented by the screen that owns the adapter. Its onPlay is called after a local or
	 * streamed song starts playing.
	 */
	interface OnRingtonePlay{
		void onPlay();
	}

	public void setOnRingtonePlay(OnRingtonePlay onRingtonePlay) {
		this.onRingtonePlay = onRingtonePlay;
	}

	/**
	 * Shares the song's bundled raw resource, not a copied file. The resource name is the file
	 * name with ".m4a" and ".mp3" removed: "song.mp3" becomes "song". Both replace calls remove
	 * the text anywhere in the name, not only at the end. If no raw resource has that name,
	 * getIdentifier returns 0 and the URI ends in "/raw/0".
	 */
	private void shareRingtone(SongInfo song){
		//Create the intent.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);

		//Set the MIME type
		sharingIntent.setType("audio/*");

		Log.e(TAG, "file name : " + song.getFileName());
		int id = context.getResources().getIdentifier(song.getFileName().replace(".m4a", "")
				.replace(".mp3", ""), "raw", context.getPackageName());

		Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + id);

		sharingIntent.putExtra(Intent.EXTRA_STREAM, ringtoneUri);

		context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.share_using)));

	}
	
	/**
	 * Returns true when there is an active network that is connected or connecting. A null active
	 * network returns false.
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
	 * Queues the URL with the DownloadManager held in FavoritesActivity.mgr, which must be set
	 * before this is called. Downloads may use Wi-Fi or mobile data, but not roaming. The file is
	 * saved to the public Downloads folder as <identifier>.<extension taken from the URL>; a URL
	 * ending in "/b.m4a" with identifier "abc" gives Downloads/abc.m4a. Without mounted storage,
	 * it only shows a toast.
	 */
	public void startDownload(SongInfo songInfo) {

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context,
					context.getString(R.string.no_sdcard_message),
					Toast.LENGTH_SHORT).show();
			return;
		}

		String fileExtension = songInfo.getUrl().substring(
				songInfo.getUrl().lastIndexOf('.') + 1);

		Uri srcUri = Uri.parse(songInfo.getUrl());

		Toast.makeText(context, "Downloading " + songInfo.getName(), Toast.LENGTH_SHORT).show();

		long downloadID = FavoritesActivity.mgr
				.enqueue(new DownloadManager.Request(srcUri)
				.setAllowedNetworkTypes(
						DownloadManager.Request.NETWORK_WIFI
						| DownloadManager.Request.NETWORK_MOBILE)
						.setVisibleInDownloadsUi(true).setAllowedOverRoaming(false)
						.setTitle(songInfo.getName())
						.setDescription("track : " + songInfo.getName())
						.setDestinationInExternalPublicDir(
								Environment.DIRECTORY_DOWNLOADS,
								songInfo.getIdentifier() + "."
										+ fileExtension));

		// Records the download id against the song's identifier. This is the record the download
		// button's Util.isDownloading check reads.
		Util.storeDownload(context, downloadID, songInfo.getIdentifier());
	}
	
	/**
	 * True when <external storage>/<app_name>/<getFileName()> exists. The download button uses
	 * this check before it asks for confirmation.
	 */
	private boolean existFile(SongInfo item){

		File currentFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ "/"
				+ context.getString(R.string.app_name)
				+ "/"
				+ item.getFileName());

		return currentFile.exists();
	}
}
