package com.solsatra.android.ANMP.GloftZRHM.PushNotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

public class SimplifiedAndroidUtils
{
	// Opens the game from a tapped notification with the notification's extras: a new task when the
	// game is not running, else its task comes to the front.
	public static void LaunchAppFromPN(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(launch == null)
			return;
		if(intent.getExtras() != null)
			launch.putExtras(intent.getExtras());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launch);
	}

	// The notification was dismissed: the app's stacked notifications go with it.
	public static void LaunchPNClearStack(Context context, Intent intent) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
