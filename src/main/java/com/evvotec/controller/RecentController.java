package com.evvotec.controller;

import android.content.Context;

/**
 * Built with the other controllers; the recent calls themselves are read through Recent.
 */
public class RecentController {
	Context context;

	/**
	 * Holds only the context it was built with.
	 */
	public RecentController(Context context) {
		this.context = context;
	}
}
