/*
 * Callbacks reporting login success, failure and connection progress as int codes.
 */
package com.evvotec.controller;

public interface LoginListener
{
	public void onLoginSuccess(int type);
	public void onLoginFailed(int failType, int credentialStatus);
	public void onConnecting();
	public void onWaiting();

}
