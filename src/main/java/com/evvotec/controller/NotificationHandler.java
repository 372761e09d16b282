/*
 * Posts and removes the app's two call notifications through the system NotificationManager, both
 * built by builder on one high-importance channel. The in-call notification is ongoing. It is
 * always posted under the same id, so a new one replaces the old. removeInCallNotification cancels
 * it through the application context saved when it was posted. The missed-call notification clears
 * itself when tapped. Each content intent is an immutable PendingIntent whose request code equals
 * the notification id, so the two intents never overwrite each other's extras.
 */
package com.evvotec.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velsaria.R;
import com.evvotec.model.Call;
import com.evvotec.view.BlaBlaHome;
import com.evvotec.view.InCall;

/**
 * The ongoing in-call notification and the missed-call notification.
 */
public class NotificationHandler {
	public static final int IN_CALL_NOTIFICATION_ID = 1;
	public static final int MISSED_CALL_NOTIFICATION_ID = 2;
	static final String CHANNEL_ID = "calls";
	/**
	 * Saved by generateInCallNotification because removeInCallNotification gets no context of its
	 * own. Until the first in-call notification it is null, and the removal does nothing.
	 */
	private static Context appContext;

	/**
	 * Ongoing while the call lasts; shows the address book name, else the number, and opens InCall.
	 */
	public static void generateInCallNotification(Context context, Call call,
			AddressBookController.CachedAddressBookContact contact) {
		appContext = context.getApplicationContext();
		Intent inCall = new Intent(context, InCall.class);
		// NEW_TASK lets the activity start from a non-activity context; SINGLE_TOP reuses an
		// InCall already on top instead of stacking another.
		inCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = builder(context)
				.setContentTitle(contact != null ? contact.contactName : call.contact)
				.setContentText(call.type == Call.TYPE_OUTGOING ? "Outgoing call" : "Incoming call")
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(context, IN_CALL_NOTIFICATION_ID, inCall,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		// Notifying again under IN_CALL_NOTIFICATION_ID updates the shown notification in place,
		// for example when the contact name becomes known.
		manager(context).notify(IN_CALL_NOTIFICATION_ID, notification);
	}

	public static void removeInCallNotification() {
		if (appContext != null)
			manager(appContext).cancel(IN_CALL_NOTIFICATION_ID);
	}

	/**
	 * Opens the home screen with the "missedCall" extra, which shows the Log tab.
	 */
	public void generateMissedCallNotification(Context context, Call call) {
		AddressBookController.CachedAddressBookContact contact = AddressBookController.getNameIfFound(call.contact);
		Intent home = new Intent(context, BlaBlaHome.class);
		home.putExtra("missedCall", true);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = builder(context)
				.setContentTitle("Missed call")
				.setContentText(contact != null ? contact.contactName : call.contact)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, MISSED_CALL_NOTIFICATION_ID, home,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		manager(context).notify(MISSED_CALL_NOTIFICATION_ID, notification);
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Notification.Builder builder(Context context) {
		Notification.Builder builder;
		// Channels exist only from Android O. Creating the same channel id again on each
		// notification leaves an existing channel's importance as it already is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls",
					NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(R.drawable.picture_unknown);
	}
}
