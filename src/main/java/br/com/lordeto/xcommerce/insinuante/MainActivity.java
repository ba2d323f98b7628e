/*
 * Inflates the main layout, then gets a GCM registration id on a background AsyncTask and hands it
 * to TokenDAO.saveToken. An IOException from registering is only logged, so the screen opens
 * either way.
 */
package br.com.lordeto.xcommerce.insinuante;

import java.io.IOException;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Shows the main screen and registers this device's push token with the shop's web service.
 */
public class MainActivity extends Activity {

	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final String TAG = "LojaExemplo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The registration waits on GCM, so it runs off the main thread and onCreate returns at
		// once.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(
							MainActivity.this).register(SENDER_ID);
					new TokenDAO().saveToken(regId);
				} catch (IOException e) {
					Log.e(TAG, "GCM register failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
