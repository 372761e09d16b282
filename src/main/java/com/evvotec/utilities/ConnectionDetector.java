/*
 * Static helpers that judge network reachability in several ways: checkNetworkAvailability and
 * isConnectingToWIFI read the active network from the ConnectivityManager, isConnectingToInternet
 * adds a real HTTP request on top of the first check, isOnline runs a one-packet system ping, and
 * getLocalIpAddress scans the device interfaces. The ConnectivityManager calls use the context
 * held in BlaBlaApplication.context. The HTTP and ping checks block the calling thread until they
 * finish, so Android requires them to run off the main thread.
 */
package com.evvotec.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.evvotec.view.BlaBlaApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

public class ConnectionDetector {
    public static Thread pingThread;
    public static boolean inProcess = false;

    /**
     * True only when an active network exists and is connected-or-connecting, available and
     * connected all at once; a missing service or network, or any exception, gives false.
     */
    public static boolean checkNetworkAvailability() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) BlaBlaApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnectedOrConnecting()
                            && connectivityManager.getActiveNetworkInfo().isAvailable()
                            && connectivityManager.getActiveNetworkInfo().isConnected();
                }
            }
        } catch (Exception e) {

        }
        return false;
    }


    /**
     * Skips the request entirely when checkNetworkAvailability is false, then counts the internet
     * as reachable only on HTTP 200, so a response such as 301 or 404 also returns false;
     * connecting is limited to 6000 ms.
     */
    public static boolean isConnectingToInternet() {
        if (checkNetworkAvailability()) {
            HttpURLConnection urlc = null;
            try {
                urlc = (HttpURLConnection) (new URL(
                        "http://www.google.com").openConnection());
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(6000);
                urlc.connect();

                Log.e("com.blablaConnect", "pinginggg with result: "
                        + urlc.getResponseCode());
                return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                Log.e("com.blablaConnect", "No network available");
            } finally {
                // Also reached after the return, so the connection is closed on every path.
                if (urlc != null)
                    urlc.disconnect();
            }
        } else {
            Log.e("com.blablaConnect", "No network available!");
        }
        return false;
    }

    /**
     * Judges reachability by exit code: 0 from the ping command gives true, while any other code,
     * an IOException or an interruption gives false.
     */
    public static boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        Process ipProcess = null;
        try {
            ipProcess = runtime.exec("/system/bin/ping -c 1 -W 1000 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (ipProcess != null)
                ipProcess.destroy();
        }
        return false;
    }

    /**
     * Returns the first non-loopback address found over all interfaces, which may be IPv4 or IPv6
     * depending on enumeration order; null when none exists or listing fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("com.blablaConnect", "Error while getting self IP", ex);
        }

        return null;
    }

    /**
     * True whenever the connectivity service can be obtained, whatever the current connection
     * state.
     */
    public static boolean getConnectionStatus() {

        ConnectivityManager connManager = (ConnectivityManager) BlaBlaApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            return true;
        }
        return false;
    }

    /**
     * True only for a connected active network of Wi-Fi or Ethernet type; mobile data or no active
     * network gives false.
     */
    public static boolean isConnectingToWIFI() {

        ConnectivityManager connectivityManager = (ConnectivityManager) BlaBlaApplication.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // No active network at all
            if (networkInfo == null) {
                return false;
            }
            int currentConnType = networkInfo.getType();
            boolean isConnectionAvailable = networkInfo.isConnected();
            if (isConnectionAvailable
                    && (currentConnType == ConnectivityManager.TYPE_WIFI || currentConnType == ConnectivityManager.TYPE_ETHERNET)) {
                return true;
            }

        }
        return false;
    }
}
