package com.rendabex.ahla.shealat2015;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rendabex.ahla.shealat2015.start.Util;

/**
 * Application that keeps its context for the static helpers, readies the download manager and
 * finishes the downloads it reports complete.
 */
public class MyApp extends Application {

	/**
	 * The application context, so it outlives every activity; null until onCreate runs.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Set before any activity starts, since Util.finishDownload queries it.
		FavoritesActivity.mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		// Registered on the application for the life of the process, so downloads complete even
		// with no tab open.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives -1, looked up like any other id.
				Util.finishDownload(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public static Context getAppContext() {
		return context;
	}
}
