/*
 * Delivers intents to the two push receivers through a broadcast PendingIntent, then idles the
 * main looper so onReceive runs before the effects are checked. The tap receiver must start Game
 * in a new task with the notification's extras; the delete receiver must leave no notification
 * posted.
 */
package com.solsatra.android.ANMP.GloftZRHM.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solsatra.android.ANMP.GloftZRHM.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setClass makes the broadcast explicit to that receiver. FLAG_IMMUTABLE is given because
	 * recent Android versions reject a PendingIntent that declares no mutability flag.
	 */
	private void send(Class<?> receiver, Intent intent) throws Exception {
		intent.setClass(app, receiver);
		PendingIntent.getBroadcast(app, 0, intent, PendingIntent.FLAG_IMMUTABLE).send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappedNotificationOpensTheGameWithItsExtras() throws Exception {
		send(PushIntentReceiver.class, new Intent().putExtra("pn_message", "daily bonus"));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Game.class.getName(), started.getComponent().getClassName());
		assertEquals("daily bonus", started.getStringExtra("pn_message"));
		// A receiver has no task of its own, so the start must carry FLAG_ACTIVITY_NEW_TASK.
		assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void dismissedNotificationClearsTheStack() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A channel must exist before notifications built for "pn" are posted. Two ids are posted
		// so the test shows that all of them are cleared, not only one.
		manager.createNotificationChannel(new NotificationChannel("pn", "pn", NotificationManager.IMPORTANCE_DEFAULT));
		for (int id = 1; id <= 2; id++)
			manager.notify(id, new Notification.Builder(app, "pn").setContentText("message " + id).build());

		send(PushDeleteReceiver.class, new Intent());

		assertEquals(0, shadowOf(manager).size());
	}
}
