/*
 * Base activity that, each time it becomes visible, asks the shared user controller to cancel its
 * pending close-app task, and on pause schedules the soft keyboard to be hidden. onPause posts to
 * the Handler built in onCreate, so onCreate must run first, which the activity lifecycle ensures.
 */
package com.evvotec.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;

public class AbstractFragmentActivity extends BaseActivity {
    Handler mHandler;
    String ExceptionTag = "AbstractFragmentActivity  Exception==>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BlaBlaApplication.getUserController().cancelCloseAppTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hiding waits 100 ms on the main-thread Handler and uses the decor view's window token as
        // it stands when the runnable fires.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager im =
                        (InputMethodManager) getApplicationContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(AbstractFragmentActivity.this.
                        getWindow().getDecorView().getWindowToken(), 0);
            }
        }, 100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
