/*
 * Builds a plain-text ACTION_SEND intent whose body is the given description followed by this
 * process's latest log lines as read from logcat.
 */
package com.evvotec.utilities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsaria.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Builds the crash report: a send intent holding the user's description and the app's recent log
 * lines.
 */
public class CollectLogs {
    private static final int LOG_LINES = 500;

    public static Intent getLogReportIntent(String description, Context context) {
        StringBuilder report = new StringBuilder(description).append("\n\n");
        try {
            // -d dumps and exits instead of following, -t keeps only the last 500 lines, and --pid
            // keeps only this process's lines.
            Process logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time",
                    "-t", String.valueOf(LOG_LINES), "--pid", String.valueOf(android.os.Process.myPid())});
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
                report.append(line).append('\n');
            reader.close();
        } catch (IOException e) {
            // If logcat can't be run, the report holds the description alone.
            Log.d("com.blablaConnect", "No log could be read", e);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " crash report");
        intent.putExtra(Intent.EXTRA_TEXT, report.toString());
        return intent;
    }
}
