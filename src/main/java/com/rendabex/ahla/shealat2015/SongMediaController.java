/*
 * Acts as both the controller view and its own MediaPlayerControl, so its buttons and seek bar
 * call the methods below, which forward to Main.mp when it isn't null and report zero or not
 * playing otherwise. hide does nothing until setCanHide(true), and setAnchorView puts a white
 * title view first in the controller's layout.
 */
package com.rendabex.ahla.shealat2015;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

/**
 * The player's controller: it works Main.mp, shows the title of the song and stays up until the
 * app lets it hide.
 */
public class SongMediaController extends MediaController implements MediaController.MediaPlayerControl {

	private boolean canHide = false;
	private TextView title;

	public SongMediaController(Context context) {
		super(context);
		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		setMediaPlayer(this);
	}

	@Override
	public void setAnchorView(View view) {
		// The title can be inserted only after super.setAnchorView, which builds the controller's
		// child layout; index 0 puts it before the standard controls.
		super.setAnchorView(view);
		((ViewGroup) getChildAt(0)).addView(title, 0);
	}

	public void setSongTitle(String songTitle) {
		title.setText(songTitle);
	}

	public void setCanHide(boolean canHide) {
		this.canHide = canHide;
	}

	@Override
	public void hide() {
		// With canHide false, the default timeout and the controller's own hide requests leave it
		// shown.
		if (canHide) {
			super.hide();
		}
	}

	@Override
	public void start() {
		if (Main.mp != null) {
			Main.mp.start();
		}
	}

	@Override
	public void pause() {
		if (Main.mp != null) {
			Main.mp.pause();
		}
		// A song that the user paused stays paused when a call ends.
		Main.wasPlaying = false;
	}

	@Override
	public int getDuration() {
		return Main.mp != null ? Main.mp.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return Main.mp != null ? Main.mp.getCurrentPosition() : 0;
	}

	@Override
	public void seekTo(int pos) {
		if (Main.mp != null) {
			Main.mp.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		return Main.mp != null && Main.mp.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return Main.mp != null ? Main.mp.getAudioSessionId() : 0;
	}
}
