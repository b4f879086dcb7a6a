package com.rendabex.ahla.shealat2015.ad;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.rendabex.ahla.shealat2015.MyApp;
import com.rendabex.ahla.shealat2015.R;
import com.startapp.android.publish.StartAppAd;

/**
 * Sets up the interstitial and StartApp ads of an activity and picks the ad cycle of a session.
 */
public class AdsManager {

	// The first IB sessions are B and the next IS are S; then B sessions and S sessions repeat.
	private static final int IB = 2;
	private static final int IS = 2;
	private static final int B = 2;
	private static final int S = 6;

	private Activity activity;
	private InterstitialAd interstitial;
	private StartAppAd startAppAd;

	public AdsManager(Activity activity) {
		this.activity = activity;
	}

	/** True when the stored session number falls in an S session, the pattern TestBS prints. */
	public static boolean isSCycle() {
		// Reads 0 until a session number is stored, which falls in a B session.
		int nbSession = MyApp.getAppContext().getSharedPreferences("appSettings", Context.MODE_PRIVATE)
				.getInt("nbSession", 0);
		// Sessions 1–2 are B and 3–4 are S.
		if (nbSession <= IB + IS) {
			return nbSession > IB;
		}
		// From session 5 on, cycles of 8: 5–6 give 0–1, B; 7–12 give 2–7, S; 13 gives 0 again, B.
		return (nbSession - IB - IS - 1) % (B + S) >= B;
	}

	/**
	 * Must run before requestNewAd, and again after stopInterstitialAds.
	 */
	public void initAdmobInterstitial() {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(activity.getString(R.string.admob_interstitial_id));
	}

	public void requestNewAd() {
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public void stopInterstitialAds() {
		interstitial = null;
	}

	/**
	 * Must run before resumeStartapp, pauseStartapp or showExitFullscreen.
	 */
	public void initStartapp() {
		startAppAd = new StartAppAd(activity);
	}

	public void resumeStartapp() {
		startAppAd.onResume();
	}

	public void pauseStartapp() {
		startAppAd.onPause();
	}

	/** The loaded interstitial, else StartApp's exit ad. */
	public void showExitFullscreen() {
		// Null after stopInterstitialAds, so StartApp's ad shows then.
		if (interstitial != null && interstitial.isLoaded()) {
			interstitial.show();
		} else {
			startAppAd.onBackPressed();
		}
	}
}
