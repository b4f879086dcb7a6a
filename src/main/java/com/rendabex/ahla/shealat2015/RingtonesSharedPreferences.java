/*
 * Stores one boolean per song identifier in the private "favorites" preferences file; an
 * identifier never stored reads as not starred.
 */
package com.rendabex.ahla.shealat2015;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the star of each song, under its identifier.
 */
public class RingtonesSharedPreferences {

	private SharedPreferences prefs;

	public RingtonesSharedPreferences(Context context) {
		prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);
	}

	public void setBoolean(String identifier, boolean favorite) {
		// commit writes synchronously, so the star is on disk before the call returns.
		prefs.edit().putBoolean(identifier, favorite).commit();
	}

	public boolean getBoolean(String identifier) {
		return prefs.getBoolean(identifier, false);
	}
}
