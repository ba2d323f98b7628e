/*
 * Sends GCM pushes through GcmBroadcastReceiver to GcmIntentService under Robolectric and checks
 * what each one posts. deliver sends the broadcast, runs the main looper so the receiver fires,
 * and checks that the started service is GcmIntentService with a wake lock held. It then runs the
 * service's handler and checks that the lock is released. One test checks the notification's text,
 * icon and the cmd its tap carries to MainActivity, also for a later push. The other checks that
 * error and deleted pushes post nothing.
 */
package br.com.lordeto.xcommerce.insinuante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	/** A push as GCM sends it: an ordered broadcast to this package. */
	private Intent push() {
		// GoogleCloudMessaging.getMessageType returns null for any other action, so the action
		// must be this one; the category and package aim the broadcast at this app.
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).setPackage(app.getPackageName());
	}

	/** Delivers the push through the receiver to the service, which releases the wake lock. */
	private void deliver(Intent push) {
		app.sendOrderedBroadcast(push, null);
		// The broadcast is queued on the main looper; idling it runs onReceive, which starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// startWakefulService took this lock, so it must still be held before the service has run.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The handler is called directly on this thread, so the release can be checked on the next
		// line.
		Robolectric.buildService(GcmIntentService.class, started).create().get()
				.onHandleIntent(started);
		assertFalse(lock.isHeld());
	}

	@Test
	public void messagePushShowsNotificationThatOpensApp() throws Exception {
		deliver(push().putExtra("message", "Promoção de Natal").putExtra("cmd", "produto:42"));

		Notification notification = shadowOf(notifications).getNotification(
				GcmIntentService.NOTIFICATION_ID);
		// The title is fixed whatever the push says, while the message fills both the text and the
		// expanded big text.
		assertEquals("Loja Exemplo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Promoção de Natal", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Promoção de Natal", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(R.drawable.icon_notification, notification.getSmallIcon().getResId());

		Intent content = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), content.getComponent().getClassName());
		assertEquals("produto:42", content.getStringExtra("cmd"));
		notification.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("produto:42", opened.getStringExtra("cmd"));

		// A later push while the first notification stands opens the app with its own cmd.
		deliver(push().putExtra("message", "Frete grátis").putExtra("cmd", "categoria:7"));
		// Both pushes post under the same NOTIFICATION_ID, so this fetches the second one, whose
		// tap must carry categoria:7, not the first cmd.
		shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent.send();
		assertEquals("categoria:7", shadowOf(app).getNextStartedActivity().getStringExtra("cmd"));
	}

	@Test
	public void errorAndDeletedPushesPostNothing() {
		// A send_error push carries a message yet must post nothing.
		deliver(push().putExtra("message_type", "send_error").putExtra("message", "x"));
		deliver(push().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
		// Zero counts every notification from both pushes together.
		assertEquals(0, shadowOf(notifications).size());
	}
}
