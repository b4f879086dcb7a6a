/*
 * Stand-in for the StartApp ad SDK's banner, which no registry here serves: an empty view that
 * shows no ad and reaches no network.
 */
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.widget.FrameLayout;

public class Banner extends FrameLayout {

	public Banner(Activity activity) {
		super(activity);
	}
}
