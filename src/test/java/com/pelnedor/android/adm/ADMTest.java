/*
 * Checks ADM push on an Amazon build: a game start queues the ADMManager registration service,
 * whose work posts the registration to the game server, and the unregister and message callbacks
 * post or show a toast.
 */
package com.pelnedor.android.adm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.util.UserID;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ADMTest extends OnHost {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void amazonBuildsRegisterWithAdmAndTheGameServer() throws Exception {
		setting("game.billing", "amazon");
		startGame();
		Intent registration = startedService(ADMManager.class.getName());
		// Runs the service's handling synchronously on the test thread with the intent the app
		// started.
		Robolectric.buildIntentService(ADMManager.class, registration).create().handleIntent();
		Map<String, String> post = last(server().received("push/register"));
		assertEquals("true", post.get("amazon"));
		assertEquals(registration.getStringExtra("registration_id"), post.get("registration"));
		// social_id is the device's UUID from UserID.
		assertEquals(UserID.getUUID(app), post.get("social_id"));

		// registered: a later start asks ADM for nothing
		setting("game.billing", "amazon");
		startGame();
		// startedService returns null when no ADMManager start is queued, so a registered device
		// starts none.
		assertEquals(null, startedService(ADMManager.class.getName()));
	}

	@Test
	public void unregistrationIsPostedAndMessagesShowAsToasts() throws Exception {
		setting("game.billing", "amazon");
		startGame();
		ADMManager manager = Robolectric.buildIntentService(ADMManager.class).create().get();
		manager.onUnregistered("amzn1.adm-registration.v1.old");
		Map<String, String> post = last(server().received("push/unregister"));
		assertEquals("amzn1.adm-registration.v1.old", post.get("registration"));
		assertEquals(UserID.getUUID(app), post.get("social_id"));

		manager.onMessage(new Intent().putExtra("message", "Double gold today"));
		// The toast is queued on the main looper, so the looper must run before the latest toast
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Double gold today", ShadowToast.getTextOfLatestToast());
	}
}
