/*
 * Screen-side callbacks that receive the Call object, plus an HH:MM:SS duration string once a
 * second during a started call.
 */
package com.evvotec.controller;

import com.evvotec.model.Call;

public interface CallViewListener {
	
	public void onCallInitiated(Call call);
	public void onCallRinging(Call call);
	public void onCallStarted(Call call);
	public void updateDuration(String duration);
	public void onCallEnded(Call call);
	public void onIncomingCall(Call call);
}
