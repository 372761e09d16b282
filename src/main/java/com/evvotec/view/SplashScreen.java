package com.evvotec.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AnimationUtils;

import com.velsaria.R;
import com.evvotec.model.DataBaseCreator;
import com.evvotec.model.UserProfile;

/**
 * Entry screen. An active logged-in account goes straight to home; everyone else sees the splash
 * for 3 seconds and then the login screen.
 */
public class SplashScreen extends BlaBlaActivity{
    public static final String MethodTag = "SplashScreen , Method==> ";

    public static final String ExceptionTag = "SplashScreen , Exception==> ";

    DataBaseCreator db = BlaBlaApplication.getDataBaseCreator();

    Handler mHandler;
    static Context context;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("com.blablaConnect", MethodTag + "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		mHandler = new Handler();
        context = this;
		// Check if user already registered or not
		try
		{
			if (UserProfile.loggedInAccount != null && UserProfile.loggedInAccount.active)
			{
				// user already registered and active, so go straight to the home screen
				Intent homeIntent = new Intent(this, BlaBlaHome.class);
				// Tells the home screen this is not a first login.
				homeIntent.putExtra("firstLogin", false);
				startActivity(homeIntent);
				finish();
			}
			else
			{
				// The delay of 3000 ms runs on this activity's thread. finish() keeps the splash
				// out of the back stack.
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// open the login screen
						startActivity(new Intent(SplashScreen.this, LoginActivity.class));
						finish();
					}
				}, 3000);
			}
		}
		catch (Exception e)
		{
			// On failure the error is only logged and the splash stays open.
			Log.d("com.blablaConnect", ExceptionTag, e);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A splash left before its delay opens no login screen, and is not kept.
		mHandler.removeCallbacksAndMessages(null);
		if (context == this)
			context = null;
	}

	private void animateLogo()
	{
        AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
	}
}
