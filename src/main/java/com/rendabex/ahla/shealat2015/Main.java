/*
 * Hosts the app's three tab screens and owns the playback state that the other screens share
 * through static fields: the song list, the single MediaPlayer, the current position and the
 * current song alias. onCreate counts the session, sets up ads, loads the song list from JSON,
 * builds the tabs, starts CleanupService and registers a call-state listener and a shake detector.
 * onDestroy unregisters both listeners and stops the service. The lifecycle methods pause and
 * resume ads, and onStop posts a playback notification while music is playing. A shake moves
 * playback to the next downloaded song through playSong, which swaps in a fresh MediaPlayer and
 * updates the controller and the notification.
 */
package com.rendabex.ahla.shealat2015;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rendabex.ahla.shealat2015.ad.AdsManager;
import com.rendabex.ahla.shealat2015.direct.SongInfo;
import com.rendabex.ahla.shealat2015.service.CleanupService;
import com.rendabex.ahla.shealat2015.start.JSONUtil;
import com.rendabex.ahla.shealat2015.start.Util;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Main extends TabActivity {

	/**
	 * Shared with the other activities; playSong indexes it with SongInfo.getPosition(), so each
	 * song's position must equal its index here.
	 */
	public static ArrayList<SongInfo> listSong = new ArrayList<SongInfo>();
	/**
	 * Becomes null after the exit dialog releases it or when MediaPlayer.create fails, so every
	 * use here checks for null first.
	 */
	public static MediaPlayer mp = new MediaPlayer();
	/**
	 * Set by the call listener and by onStop; the call listener only resumes playback when this is
	 * true.
	 */
	public static boolean wasPlaying = false;
	/**
	 * -1 means no song has been started yet, and handleShakeEvent ignores shakes in that state.
	 */
	public static int nowPlayingPosition = -1;
	public static NotificationCompat.Builder notification;
	public static int NOTIFICATION_ID = 203040;
	private static PendingIntent pIntent;
	private static Intent resultIntent;
	public static NotificationManager manager;
	/**
	 * Replaced in onCreate by AdsManager.isSCycle(); when true, the lifecycle methods also set up
	 * and stop the interstitial ads.
	 */
	public static boolean isSCycle = true; // primary cycle is true
	AdsManager adsManager;
	TaskStackBuilder stackBuilder;
	public static String nowPlaying = null;
	/**
	 * True only between an onStop that found music playing and the next onResume;
	 * updateNotificationIfExist posts nothing outside that window.
	 */
	public static boolean isRunningInBackground = false;
	/**
	 * Ringing and off-hook both pause playback and remember it was playing, so a ring followed by
	 * an answered call still resumes once the line is idle again.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				if (Main.mp != null && Main.mp.isPlaying()) {
					Main.mp.pause();
					wasPlaying = true;
				}
				// called when someone is ringing to this phone
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// wasPlaying is cleared once playback resumes, so a later idle state does not restart
				// a song that the user paused.
				if (Main.mp != null && wasPlaying) {
					Main.mp.start();
					wasPlaying = false;
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				if (Main.mp != null && Main.mp.isPlaying()) {
					Main.mp.pause();
					wasPlaying = true;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before showSplash, which relies on it.
		StartAppSDK.init(this, getResources().getString(R.string.startapp_dev_id), getResources().getString(R.string.startapp_app_id), true);

        // Show the StartApp splash using the custom splash layout
        StartAppAd.showSplash(this, savedInstanceState,

                new SplashConfig()
                        .setTheme(SplashConfig.Theme.USER_DEFINED)
                        .setCustomScreen(R.layout.splashpage)

        );
		setContentView(R.layout.main);
		
		// Runs on every onCreate, so the stored count grows by one for each activity creation,
		// including recreations.
		setSessionNumber();

		isSCycle = AdsManager.isSCycle();
		adsManager = new AdsManager(this);
        // The StartApp ads are set up in both cycles; only the primary cycle also prepares the
        // AdMob interstitial.
        if (isSCycle) {
            adsManager.initAdmobInterstitial();
            adsManager.initStartapp();
        } else {
            adsManager.initStartapp();
        }

		Util util = new Util();
		// Replaces the shared list, so positions stored earlier, such as nowPlayingPosition, refer
		// to the new list from here on.
		listSong = util.getAllSongFromJson(this);


		setTabs();

		// start phone call listener to pause playback during calls; stopped in onDestroy
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		// ShakeDetector initialization
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mShakeDetector = new ShakeDetector();
		mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

			@Override
			public void onShake(int count) {
				handleShakeEvent(count);
			}
		});

		// The listener stays registered until onDestroy, so shakes still switch songs while the
		// activity is stopped in the background.
		mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);

        Intent service = new Intent(this, CleanupService.class);
		startService(service);
		// Cleared so that onResume does not show the media controller before any song has been
		// chosen.
		nowPlaying = null;
	}
	
	/**
	 * Builds the Ringtones, Favorites and Downloads tabs in that order; Downloads reuses the
	 * Favorites icon.
	 */
	private void setTabs(){
		addTab("Ringtones", R.drawable.tab_ringtones, RingtonesActivity.class);
		addTab("Favorites", R.drawable.tab_favorites, FavoritesActivity.class);
		addTab("Downloads", R.drawable.tab_favorites, DownloadsActivity.class);

        // Verify the encoded package name against the expected value
        String tmp1 = null;
        try {
            tmp1 = JSONUtil.encdes(getApplicationContext().getPackageName(), getApplicationContext().getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The package name, encoded with itself as the key, must match the airpush_id string
        // resource; otherwise the exception aborts onCreate and the activity does not start.
        if (!tmp1.equals(getString(R.string.airpush_id))) {
            throw new RuntimeException();
        }
	}
	
	/**
	 * The tab tag is "tab" plus the label, for example "tabRingtones"; the indicator is inflated
	 * with attachToRoot false so that TabHost can attach it itself.
	 */
	private void addTab(String label, int drawableId, Class<?> c) {
        TabHost tabHost = getTabHost();
        Intent intent = new Intent(this, c);

        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
        title.setText(label);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
        icon.setImageResource(drawableId);

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);
        tabHost.addTab(spec);
    }
	
	@Override
	public void onBackPressed() {
		// Yes stops the service, releases the player, hides the controller, shows the exit ad and
		// finishes the activity; No only sends the user to the home screen, so the activity and
		// any playback stay alive.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.close_app_dialog_title))
		.setMessage(getString(R.string.close_app_dialog_confirm))
		.setCancelable(true)
		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        // stop service
						Intent service = new Intent(Main.this, CleanupService.class);
				       	stopService(service);

				       	if(mp != null) {

				       		mp.release();
				       		
				       	}
				       	// Nulled after release so that later null checks skip the dead player;
				       	// playSong creates a new one when needed.
				       	mp = null;

                        // setCanHide(true) has to come before hide() so the controller accepts
                        // being hidden.
                        if(RingtonesActivity.mediaController!=null && nowPlaying!=null) {
                            RingtonesActivity.mediaController.setCanHide(true);
                            RingtonesActivity.mediaController.hide();
                        }
                        nowPlaying = null;
                        adsManager.showExitFullscreen();


                        // Qualified super call from the anonymous listener runs the default back
                        // handling, which finishes this activity.
                        Main.super.onBackPressed();
					}
				})
		.setNegativeButton(R.string.confirm_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Launching the home category with NEW_TASK moves the app to the
						// background instead of closing it.
						Intent setIntent = new Intent(Intent.ACTION_MAIN);
						setIntent.addCategory(Intent.CATEGORY_HOME);
						setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(setIntent);
					}
				}).setIcon(R.drawable.ic_launcher).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DEB","onResume called on Main TabActivity");
		// Back in the foreground, so the background notification posted by onStop is cancelled
		// here.
		isRunningInBackground = false;
		if(isSCycle){
            adsManager.initAdmobInterstitial();
            adsManager.initStartapp();
            adsManager.requestNewAd();
        }
		if(manager !=null)
			manager.cancelAll();
        adsManager.resumeStartapp();

        // A timeout of 0 keeps the controller on screen while a song is loaded.
        if(RingtonesActivity.mediaController!=null && nowPlaying!=null){
            RingtonesActivity.mediaController.show(0);
        }
	}
	
	
	@Override
	protected void onPause() {
		Log.e("DEB","onPause called on Main TabActivity");
		if(isSCycle){
            adsManager.stopInterstitialAds();
        }
        super.onPause();
		adsManager.pauseStartapp();
	}

	
	@Override
	protected void onStop() {
		// Only a playing player leads to the notification and the background flag; a paused song
		// leaves both untouched.
		if (mp != null && mp.isPlaying()){
			wasPlaying = true;
			if (nowPlaying != null)
				startNotification(nowPlaying);
			isRunningInBackground = true;
		}
		Log.e("DEB", "onStop called on Main TabActivity");

		if (isSCycle) {
			adsManager.stopInterstitialAds();
		}
		super.onStop();
	}

	
	@Override
	protected void onDestroy() {

		if (isSCycle) {
			adsManager.stopInterstitialAds();
		}
		// Undoes the two registrations made in onCreate; the call listener is switched off with
		// LISTEN_NONE.
		mSensorManager.unregisterListener(mShakeDetector);
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		Log.e("DEB", "onDestroy called on Main TabActivity");
		Intent service = new Intent(this, CleanupService.class);
		stopService(service);
		super.onDestroy();
	}

	public AdsManager getAdsManager() {
		return adsManager;
	}

	public void setAdsManager(AdsManager adsManager) {
		this.adsManager = adsManager;
	}
	
	/**
	 * Uses the application context so it can run from static code; the fixed NOTIFICATION_ID makes
	 * each call replace the previous notification.
	 */
	protected static void startNotification(String songName){
		notification = new NotificationCompat.Builder(MyApp.getAppContext());

		// main title of notification
		notification.setContentTitle(MyApp.getAppContext().getString(R.string.app_name));
		// sub title of notification
		notification.setContentText("♫ " + songName);
		// ticker text of notification
		notification.setTicker("♫ " + songName);
		// small icon of notification
		notification.setSmallIcon(R.drawable.ic_launcher);

		// automatic cancel the notification when user clicks it
		notification.setAutoCancel(true);
		
		// Intent that brings Main back when the notification is tapped
        resultIntent = new Intent(MyApp.getAppContext(), Main.class);
        // CLEAR_TOP with SINGLE_TOP brings the existing Main back to the front instead of stacking
        // a new instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras.
        pIntent = PendingIntent.getActivity(MyApp.getAppContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setContentIntent(pIntent);

		// Kept in the static field so that onResume and updateNotificationIfExist can cancel the
		// notification later.
		manager = (NotificationManager) MyApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification.build());
		
	}

	public static void updateNotificationIfExist(String songName) {
		// When the song changes while the app is in the background, the old notification is
		// cancelled and a new one carries the new song name.
		if(isRunningInBackground) {
			if (manager != null)
				manager.cancelAll();
			startNotification(songName);
		}
	}


	/** Create a shortcut in Launchers **/
	private void createShortcut() {
		// First create the Intent to launch the main screen of the app 
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClassName(getPackageName(),SplashActivity.class.getName());

		// And finally: The receiving Intent
		Intent addIntent = new Intent();
		// The shortcut opens SplashActivity, and the "duplicate" extra set to false asks the
		// launcher not to add a second copy.
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getApplicationContext().getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

		//Sends a broadcast with the shortcuts info and the intent to use when it is clicked 
		getApplicationContext().sendBroadcast(addIntent);
	}

	private void setSessionNumber(){
		// With no stored value the count starts from 0, so the first session writes 1; commit
		// writes synchronously.
		SharedPreferences prefs = this.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		int nbSession = prefs.getInt("nbSession", 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("nbSession", nbSession+1);
		editor.commit();
	}
	
	

	// ShakeDetector related methods
	private void handleShakeEvent(int count) {
		Log.e("DEB","Phone shake detected, count = " + count);
		// Searches forward from the next song to the end, then wraps from 0 up to the current
		// song. Example: with 5 songs, position 3 and songs 1 and 3 downloaded, index 4 fails and
		// the wrap finds 1. If the current song is the only downloaded one, it is played again.
		if (nowPlayingPosition != -1){
			boolean found = false;
			int next = nowPlayingPosition;

			// At the last index the forward range is empty, so only the wrap-around search runs.
			if (nowPlayingPosition != listSong.size() -1){
				for (int i = nowPlayingPosition + 1; i < listSong.size(); i++){
					if (listSong.get(i).isDownloaded()){
						next = i;
						found = true;
						break;
					}
				}
				if (!found){
					for (int i = 0; i <= nowPlayingPosition; i++){
						if (listSong.get(i).isDownloaded()){
							next = i;
							found = true;
							break;
						}
					}
				} 
			} else {
				for (int i = 0; i <= nowPlayingPosition; i++){
					if (listSong.get(i).isDownloaded()){
						next = i;
						found = true;
						break;
					}
				}
			}
			
			// let's play the next song on the list!
			if (found){
				playSong(listSong.get(next));
				
				Intent myIntent = new Intent();
				// Tells listening screens to redraw, since playSong has changed the playing flags.
				myIntent.setAction("REFRESH_LIST");
				MyApp.getAppContext().sendBroadcast(myIntent);
			}
				
		}
	}

	
	/**
	 * Needs mounted external storage and an app_name folder. The existence check uses
	 * getFileName(), but the player opens identifier plus the lowercased URL extension; for
	 * example, identifier "abc" and a URL ending ".MP3" give "<storage>/<app_name>/abc.mp3".
	 */
	private static void playSong(SongInfo item){
	        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        {
	        	Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.no_sdcard_message), Toast.LENGTH_LONG).show();
	        	return;
	        }
	        
	        final File dir = new File (Environment.getExternalStorageDirectory() + "/" + MyApp.getAppContext().getString(R.string.app_name) + "/");
	        
	        if(!dir.exists())
	        {
	         //if directory doesn't exists, stop process and inform the user
	         String message = MyApp.getAppContext().getString(R.string.cant_play_file_not_exist);
	         Toast.makeText(MyApp.getAppContext(), message, Toast.LENGTH_LONG).show();
	         return;
	        }
	       
	         File file = new File(dir,item.getFileName());
	         
	         if (file.exists()) {
	        	 // Turn off playing songs and turn on chosen song
	        	 for (int j = 0; j < listSong.size(); j++) {
	        		 // Clears every flag first so that only the chosen song ends up marked as
	        		 // playing.
	        		 listSong.get(j).setPlaying(false);
	        	 }
	        	 listSong.get(item.getPosition()).setPlaying(true);
	         
	        	 nowPlaying = item.getAlias();
	        	 
	        	 
	        	 // The previous player is reset and released before a new one is created, so only
	        	 // one player exists at a time.
	        	 if(mp!=null){
	        		 mp.reset();
	        		 mp.release();
	        	 }
	        	 mp=null;

	        	 // play the real file
	        	 String fileExtension = item.getUrl().substring(item.getUrl().lastIndexOf('.') + 1);
	        	 
	        	 mp = MediaPlayer.create(MyApp.getAppContext(), Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/" + MyApp.getAppContext().getString(R.string.app_name) + "/" + item.getIdentifier() + "." + fileExtension.toLowerCase()));
	        	 // create gives null for a file that cannot be played: nothing plays then.
	        	 if (mp == null) {
	        		 listSong.get(item.getPosition()).setPlaying(false);
	        		 nowPlaying = null;
	        		 Toast.makeText(MyApp.getAppContext(), MyApp.getAppContext().getString(R.string.cant_play_file_not_exist), Toast.LENGTH_LONG).show();
	        		 return;
	        	 }
	        	 mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning false means the player treats the error as unhandled and goes
						// on to call its completion listener.
						return false;
					}});
	        	 mp.setLooping(false);	        	
	        	try {
					mp.prepare();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mp.start();
				// Updated only after playback starts, so the next shake searches from the song
				// that is actually playing.
				nowPlayingPosition = item.getPosition();
				
				// Uses the completion listener shared from SettingsActivity.
				mp.setOnCompletionListener(SettingsActivity.completionListener);
				
				// Show media controller
				RingtonesActivity.mediaController.show(0);
				// Relies on the Ringtones tab having already created its media controller.
				RingtonesActivity.mediaController.setSongTitle(item.getAlias());
				
				// configure notification for quick access when in background mode
				updateNotificationIfExist(item.getAlias());
			}
	         else
	         {
	        	 String message = MyApp.getAppContext().getString(R.string.cant_play_file_not_exist);
	        	 Toast.makeText(MyApp.getAppContext(), message,Toast.LENGTH_LONG).show();
	         }

	}
}
