package com.rendabex.ahla.shealat2015;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rendabex.ahla.shealat2015.direct.SongInfo;

import java.util.ArrayList;

/**
 * A tab that lists some of Main's songs over the chosen background and opens the settings. It
 * lists them anew when shown and on REFRESH_LIST or REMOVE_SONG, and follows
 * REFRESH_BACKGROUND_IMAGE.
 */
public abstract class SongListActivity extends Activity {

	/**
	 * Only ever cleared and refilled, never replaced, since the adapter and
	 * ListDownloadsAdapter.items hold this same list.
	 */
	protected ArrayList<SongInfo> songs = new ArrayList<SongInfo>();
	protected ListView listView;
	private ArrayAdapter<SongInfo> adapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// REFRESH_LIST and REMOVE_SONG both relist.
			if ("REFRESH_BACKGROUND_IMAGE".equals(intent.getAction())) {
				QuickActionActivity.updateBackground(SongListActivity.this);
			} else {
				refreshList();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.song_list);
		listView = (ListView) findViewById(R.id.songList);
		// After listView is found, since subclasses may use it.
		adapter = makeAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SongListActivity.this, SettingsActivity.class));
			}
		});
		// Applied once here; later changes come through REFRESH_BACKGROUND_IMAGE.
		QuickActionActivity.updateBackground(this);
		IntentFilter filter = new IntentFilter("REFRESH_LIST");
		filter.addAction("REMOVE_SONG");
		filter.addAction("REFRESH_BACKGROUND_IMAGE");
		// Registered from onCreate to onDestroy, so tabs not shown still follow the broadcasts.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Flags in Main.listSong may have changed while another screen was up.
		refreshList();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void refreshList() {
		// Keeps the order of Main.listSong, filtered by the subclass's lists.
		songs.clear();
		for (SongInfo song : Main.listSong) {
			if (lists(song)) {
				songs.add(song);
			}
		}
		// Needed after changing the list in place, or the rows show stale data.
		adapter.notifyDataSetChanged();
	}

	/** Tells the other tabs that a song started, so that every list shows it playing. */
	protected void onPlay() {
		// This tab also receives it, so its own list refreshes too.
		sendBroadcast(new Intent("REFRESH_LIST"));
	}

	protected abstract ArrayAdapter<SongInfo> makeAdapter();

	protected abstract boolean lists(SongInfo song);
}
