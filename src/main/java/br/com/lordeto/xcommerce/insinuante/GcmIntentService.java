/*
 * Receives push messages on a background worker thread and turns regular messages into a
 * status-bar notification that opens MainActivity. onHandleIntent sorts incoming intents by
 * message type: send errors and deleted-message notices are dropped, and ordinary messages pass
 * their "message" and "cmd" extras to sendNotification. The intent that was handed over by
 * GcmBroadcastReceiver is then completed to release its wake lock.
 */
package br.com.lordeto.xcommerce.insinuante;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * One fixed id is used for every notify call, so a new message replaces the previous
	 * notification instead of adding a second one.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String appTitle = "Loja Exemplo";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	public static final String TAG = "LojaExemplo Notification";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents without extras do nothing here and go straight to releasing the wake lock.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/**
			 * Filtra mensagens: SEND_ERROR, DELETED_MESSAGES e MESSAGE
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				// ignorada
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				// ignorada
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {

				/** MENSAGEM */
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				String msg = extras.getString("message");
				// Either extra is null if the sender left it out; "cmd" is passed on unchanged for
				// MainActivity to read.
				String cmd = extras.getString("cmd");

				Log.i(TAG, "Comando Shop:" + cmd);
				sendNotification(msg, cmd);

				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its extras,
	 * so tapping the notification delivers the latest "cmd".
	 */
	private void sendNotification(String msg, String cmd) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent destinationIntent = new Intent(this, MainActivity.class);
		destinationIntent.putExtra("cmd", cmd);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				destinationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Big text style lets a long message expand; the content text is the collapsed single-line
		// form.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(appTitle)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
