package com.rendabex.ahla.shealat2015.compute;

import android.content.Context;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Popup of song actions: holds its items and the listener told which one was picked.
 */
public class QuickAction extends PopupWindow {

	/**
	 * Items keep the order they were added in; duplicates are kept.
	 */
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;

	public QuickAction(Context context) {
		super(context);
	}

	public void addActionItem(ActionItem action) {
		actionItems.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		// A later call replaces the listener; only one is held.
		itemClickListener = listener;
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}
}
