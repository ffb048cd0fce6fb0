/*
 * Passes each broadcast it receives, with its context and intent unchanged, to
 * SimplifiedAndroidUtils.LaunchAppFromPN.
 */
package com.solsatra.android.ANMP.GloftZRHM.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushIntentReceiver extends BroadcastReceiver
{

	@Override
	public final void onReceive(Context context, Intent intent) {
		SimplifiedAndroidUtils.LaunchAppFromPN(context, intent);	
	}	
}
