package com.rendabex.ahla.shealat2015;

import android.widget.ArrayAdapter;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

/**
 * The Downloads tab: the songs whose file is on the phone.
 */
public class DownloadsActivity extends SongListActivity {

	/**
	 * Each tab builds its own adapter over its own list; songs is already filled in by the field
	 * initializer, though still empty.
	 */
	@Override
	protected ArrayAdapter<SongInfo> makeAdapter() {
		ListDownloadsAdapter adapter = new ListDownloadsAdapter(this, R.layout.listelement_downloads_ltr, songs, false);
		// A start in this tab is broadcast so that every tab's list shows it playing.
		adapter.setOnRingtonePlay(new ListDownloadsAdapter.OnRingtonePlay() {
			@Override
			public void onPlay() {
				DownloadsActivity.this.onPlay();
			}
		});
		return adapter;
	}

	/** The rows, the actions screen and the contact picker read the list of the tab shown. */
	@Override
	protected void onResume() {
		// Set before super.onResume relists. The list is only refilled in place, so this reference
		// stays valid for later readers.
		ListDownloadsAdapter.items = songs;
		super.onResume();
	}

	@Override
	protected boolean lists(SongInfo song) {
		// The flag is set when the songs load and when a download finishes.
		return song.isDownloaded();
	}
}
