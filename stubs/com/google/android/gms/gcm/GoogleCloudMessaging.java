/*
 * Stand-in for Google Play services' GCM client, which no registry serves. It has only the
 * members this app calls: it reads the type of a received push and makes a registration id for
 * this install of the app, kept in the app's preferences. It talks to no server.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The message_type extra of a received push, or MESSAGE_TYPE_MESSAGE when it has none; null
	 * for any other intent.
	 */
	public String getMessageType(Intent intent) {
		if (!RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * Returns this install's registration id, made on the first call.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm",
				Context.MODE_PRIVATE);
		String id = prefs.getString("registration_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("registration_id", id).commit();
		}
		return id;
	}
}
