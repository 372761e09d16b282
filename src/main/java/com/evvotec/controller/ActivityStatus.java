/*
 * Declares a single no-argument callback, onAppClosed, for implementers.
 */
package com.evvotec.controller;

public interface ActivityStatus {
	public void onAppClosed();
}
