/*
 * Launches MainActivity under Robolectric while LocalServer.https runs, and waits for the token
 * registration it posts. The form body is split on & and =, URL-decoded, and checked field by
 * field. The token is compared with a second register call, which returns the id stored in
 * preferences by the first call.
 */
package br.com.lordeto.xcommerce.insinuante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.FrameLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Starts the app as its launcher does, with the shop's web service served on this machine, and
 * prints the registration that the web service receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startRegistersPushToken() throws Exception {
		LocalServer shop = LocalServer.https();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertTrue(shadowOf(activity).getContentView() instanceof FrameLayout);

			// Registration runs on an AsyncTask, so the request arrives later; poll waits up to 30
			// seconds and returns null on timeout.
			LocalServer.Request request = shop.requests.poll(30, TimeUnit.SECONDS);
			System.out.println("Web service received " + request.path + " " + request.body);
			assertEquals("/webservice/registerTokenOS.php", request.path);
			HashMap<String, String> form = new HashMap<String, String>();
			for (String field : request.body.split("&")) {
				// A limit of 2 keeps any = inside a value as part of that value.
				String[] pair = field.split("=", 2);
				form.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
			}
			assertEquals(GoogleCloudMessaging.getInstance(activity).register(MainActivity.SENDER_ID),
					form.get("token"));
			assertEquals("YOUR_APP_ID", form.get("app"));
			assertEquals("YOUR_CLIENT_CODE", form.get("cod"));
			assertEquals("A", form.get("os"));
			assertEquals(4, form.size());
			assertNull(shop.requests.poll(1, TimeUnit.SECONDS));
		} finally {
			shop.stop();
		}
	}
}
