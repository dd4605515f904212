package com.minotix.dimonex.util;

import android.content.Context;
import android.util.Log;

/**
 * Logs the page views of one screen. The analytics service itself is not part of this app: each
 * view goes to the log under the tag "Analytics".
 */
public class Analytics {

	private Context context;

	public Analytics(Context context) {
		this.context = context;
	}

	public void addPageView(String page) {
		if (context != null) {
			Log.i("Analytics", page);
		}
	}

	/** After this the screen logs no more views. */
	public void destroy() {
		context = null;
	}
}
