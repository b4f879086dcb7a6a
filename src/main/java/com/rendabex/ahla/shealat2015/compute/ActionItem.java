/*
 * Holds the id, title and icon of one popup entry; the three fields are set only in the
 * constructor.
 */
package com.rendabex.ahla.shealat2015.compute;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup.
 */
public class ActionItem {

	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
