/*
 * Tests GCM push: a game start has GCMIntentService started, which registers the device with the
 * game server, skips that once registered, and unregisters after the user turns push off. Other
 * tests cover the retry and back-off of GCMManager.register and how received messages become
 * notifications and toasts. Post paths are read from settings, so posts() counts by setting name.
 */
package com.pelnedor.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GCMTest extends OnHost {

	private final Application app = RuntimeEnvironment.getApplication();

	// runs the GCM intent service that the app's receiver started
	private Intent runPushService() {
		// Null when no GCM service start is queued; the service then isn't run.
		Intent intent = startedService(GCMIntentService.CLASS_NAME);
		if (intent != null) {
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		}
		return intent;
	}

	private int posts(String path) throws Exception {
		// The key names a setting whose value is the post path, e.g. game.url.gcm.register.
		return server().received(GameProperties.getInstance().getProperty(path)).size();
	}

	@Test
	public void gameStartRegistersWithGcmAndTheGameServer() throws Exception {
		startGame();
		Intent registration = runPushService();
		Map<String, String> post = last(server().received("push/register"));
		assertEquals(registration.getStringExtra("registration_id"), post.get("registration"));
		assertEquals(UserID.getUUID(app), post.get("social_id"));
		// The app records the successful server registration.
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		int registers = posts("game.url.gcm.register");
		startGame();
		// Already registered: the next start queues no service and posts no register.
		assertNull(runPushService());
		assertEquals(registers, posts("game.url.gcm.register"));

		// the user turns push off
		app.getSharedPreferences(GameProperties.getInstance().getProperty("user.pref.key"), 0).edit()
				.putBoolean(GCMManager.PUSH_SETTING_KEY, false).commit();
		startGame();
		// The service started after push is turned off posts the unregistration with the old id.
		runPushService();
		assertEquals(registration.getStringExtra("registration_id"),
				last(server().received("push/unregister")).get("registration"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void serverErrorsAreRetriedAndFailedConnectionsBackOff() throws Exception {
		startGame();
		int registers = posts("game.url.gcm.register");
		// Each of the five added posts is one attempt; register then gives up and returns false.
		assertFalse(GCMManager.getInstance().register(app, ""));
		assertEquals(registers + 5, posts("game.url.gcm.register"));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));

		// Binding port 0 and closing the socket leaves a local port where connections are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setting("game.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		// Baseline of second-attempt logs, compared after the interrupt.
		int attempts = logged("GCMManager", "Attempt #2");
		final boolean[] result = { true };
		// register runs on its own thread because it sleeps between attempts; the array lets the
		// lambda hand back its result.
		Thread register = new Thread(() -> result[0] = GCMManager.getInstance().register(app, "APA91x"));
		register.start();
		waitFor(() -> logged("GCMManager", "Sleeping for") == 1);
		assertEquals(1, logged("GCMManager", "Failed to register on attempt: 1"));
		// Interrupting the back-off sleep ends register with false before a second attempt.
		register.interrupt();
		register.join();
		assertFalse(result[0]);
		assertEquals(attempts, logged("GCMManager", "Attempt #2"));
	}

	@Test
	public void messagesBecomeNotifications() throws Exception {
		MainActivity main = startGame().get();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra(GCMManager.EXTRA_MESSAGE, "Your castle is ready");
		message.putExtra(GCMManager.EXTRA_TITLE, "Immortalis news");
		Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
		// Runs the toast queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both messages use notification id 0, so the deleted-messages one replaces the first.
		Notification notification = shadowOf(notifications).getNotification(0);
		assertEquals("Immortalis news", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your castle is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Your castle is ready", ShadowToast.getTextOfLatestToast());

		Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE");
		deleted.putExtra("message_type", "deleted_messages");
		// total_deleted arrives as text and is shown through gcm_deleted as the number 3.
		deleted.putExtra("total_deleted", "3");
		Robolectric.buildIntentService(GCMIntentService.class, deleted).create().handleIntent();
		notification = shadowOf(notifications).getNotification(0);
		assertEquals(main.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(main.getString(R.string.gcm_deleted, 3), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
