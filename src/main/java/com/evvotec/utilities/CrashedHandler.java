/*
 * Shows a warning dialog inside its own activity, started through the static handle method from
 * any Context. Choosing OK launches the Intent that CollectLogs.getLogReportIntent returns for a
 * placeholder description. Every path (OK, Cancel or dismissal) ends in finish, so the activity
 * never remains without its dialog.
 */
package com.evvotec.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velsaria.R;

public class CrashedHandler extends FragmentActivity implements DialogInterface.OnCancelListener{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No content view is set, so the dialog is this activity's only UI.
        new AlertDialog.Builder(this).setIcon(getResources().getDrawable(R.drawable.warning_icon))
        .setTitle("Warning")
                        .setMessage("It seems BlaBla Connect has been crashed, sendButton the crash report to fix it and improve the performance of your application.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The activity is started before finish so the launch comes from a
                                // still-live activity.
                                startActivity(CollectLogs.getLogReportIntent("<<<PLEASE ADD THE BUG DESCRIPTION HERE>>>",CrashedHandler.this));
                                CrashedHandler.this.finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CrashedHandler.this.finish();
                            }
                        })
                        .setOnCancelListener(this)
                        .show();
    }

    /**
     * Called when the dialog is dismissed by Back or an outside touch, which neither button
     * listener sees.
     */
    public void onCancel(DialogInterface dialog)
    {
        finish();
    }

    public static void handle(Context context)
    {
        Intent myIntent = new Intent(context, CrashedHandler.class);
        // Required because the Context may not be an Activity; starting an activity from such a
        // context without this flag throws.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

}
