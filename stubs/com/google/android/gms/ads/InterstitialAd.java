/*
 * Stand-in for the AdMob interstitial, which no registry here serves: it loads no ad, reaches no
 * network and so never has one to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	/**
	 * Fixed false, unlike AdMob.
	 */
	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
