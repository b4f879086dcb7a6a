/*
 * Lists every song, as lists accepts each one, with the Favorites row layout and the adapter's
 * last flag set to true, and builds the static controller in onCreate.
 */
package com.rendabex.ahla.shealat2015;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

/**
 * The Ringtones tab: every song. It holds the player's controller, which all tabs share.
 */
public class RingtonesActivity extends SongListActivity {

	public static SongMediaController mediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created only after super.onCreate, because listView, the anchor, is set there; each new
		// Ringtones instance replaces the static controller.
		mediaController = new SongMediaController(this);
		mediaController.setAnchorView(listView);
	}

	@Override
	protected ArrayAdapter<SongInfo> makeAdapter() {
		ListFavoritesAdapter adapter = new ListFavoritesAdapter(this, R.layout.listelement_favorites_ltr, songs, true);
		adapter.setOnRingtonePlay(new ListFavoritesAdapter.OnRingtonePlay() {
			@Override
			public void onPlay() {
				RingtonesActivity.this.onPlay();
			}
		});
		return adapter;
	}

	@Override
	protected boolean lists(SongInfo song) {
		return true;
	}
}
