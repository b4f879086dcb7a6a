package com.rendabex.ahla.shealat2015;

import android.app.DownloadManager;
import android.widget.ArrayAdapter;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

/**
 * The Favorites tab: the starred songs.
 */
public class FavoritesActivity extends SongListActivity {

	/** Set by MyApp when the app starts, so that every tab can download. */
	public static DownloadManager mgr;

	/**
	 * Same row layout pattern as the Ringtones tab, with false as its last argument.
	 */
	@Override
	protected ArrayAdapter<SongInfo> makeAdapter() {
		ListFavoritesAdapter adapter = new ListFavoritesAdapter(this, R.layout.listelement_favorites_ltr, songs, false);
		adapter.setOnRingtonePlay(new ListFavoritesAdapter.OnRingtonePlay() {
			@Override
			public void onPlay() {
				FavoritesActivity.this.onPlay();
			}
		});
		return adapter;
	}

	/**
	 * Stars are read from RingtonesSharedPreferences when the songs load, so this follows later
	 * changes to the flag.
	 */
	@Override
	protected boolean lists(SongInfo song) {
		return song.isFavorite();
	}
}
