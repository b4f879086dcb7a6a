package com.rendabex.ahla.shealat2015.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.rendabex.ahla.shealat2015.Main;

/**
 * Runs while Main does; when the user removes the app's task it takes down the notification and
 * the player.
 */
public class CleanupService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Main.NOTIFICATION_ID);
		if (Main.mp != null) {
			// Released, then nulled, so the controller's null checks stop further calls.
			Main.mp.release();
			Main.mp = null;
		}
		// Its work is done once the task is gone.
		stopSelf();
	}
}
