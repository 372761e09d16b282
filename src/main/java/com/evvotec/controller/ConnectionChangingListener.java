/*
 * Starts or stops BlaBlaService as the device boots or its network changes. On boot the service is
 * started whatever the network state. On a data-state or connectivity broadcast it is started when
 * the active network is connected; otherwise the SIP flag in UserController is cleared, the
 * service is stopped and connectedAfterDisconnection is set. Any exception is logged and handed to
 * CrashedHandler.
 */
package com.evvotec.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evvotec.utilities.CrashedHandler;
import com.evvotec.view.BlaBlaService;

import java.util.Timer;

public class ConnectionChangingListener extends BroadcastReceiver
{
    /**
     * Set to true each time a data or connectivity broadcast finds no connected network; nothing
     * in this class sets it back to false.
     */
    public static boolean connectedAfterDisconnection = false;

    Timer timer = new Timer();
    public final static String MethodTag = "ConnectionChangingListener , Method==> ";
    public final static String ExceptionTag = "BlaBlaConnectApplication , Exception==> ";

    private final static String ACTION_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {

            // Broadcasts with any other action are ignored. A null action throws here and is
            // handled by the catch below.
            if (intent.getAction().equals(ACTION_DATA_STATE_CHANGED) || intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
            {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // ni is null when there is no active network, and that case takes the stop branch.
                NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
                if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
                {
                    context.startService(new Intent(context, BlaBlaService.class));
                }
                else
                {
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
                    {
                        context.startService(new Intent(context, BlaBlaService.class));
                    }
                    else
                    {
                        UserController.sipConnected = false;
                        context.stopService(new Intent(context, BlaBlaService.class));
                        connectedAfterDisconnection = true;
                    }
                }
            }
        }
        catch (Exception exc)
        {
            Log.d("com.blablaConnect", ExceptionTag, exc);
            CrashedHandler.handle(context);
        }

    }
}
