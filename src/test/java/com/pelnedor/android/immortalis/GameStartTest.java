/*
 * Checks the game's start against the recorded server. The first test starts the game through the
 * shared host setup, then inspects the registration request, the music, billing, the push service,
 * the tracker log and the game page with its session cookie. The second test takes the network
 * away and walks the error dialog's retry and quit buttons. The server's record of received
 * requests is the shared state both tests read, counted before and after each step.
 */
package com.pelnedor.android.immortalis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.gcm.GCMIntentService;
import com.pelnedor.android.iab.IABManager;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.DeviceId;
import com.pelnedor.android.util.GameProperties;
import com.pelnedor.android.util.UserID;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class GameStartTest extends OnHost {

	@Test
	public void registersThenStartsTheGameInItsSession() throws Exception {
		MainActivity main = startGame().get();
		Application app = RuntimeEnvironment.getApplication();
		GameProperties props = GameProperties.getInstance();

		// Reads the latest request recorded on the login/register path as a map of its parameters.
		Map<String, String> register = last(server().received("login/register"));
		// social_id is Base64 of AES in ECB mode with PKCS5 padding, keyed by the raw bytes of the
		// game.encrypt_key property, and decrypting it must give the device's UUID.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(props.getProperty("game.encrypt_key").getBytes(), "AES"));
		assertEquals(UserID.getUUID(app),
				new String(cipher.doFinal(Base64.decode(register.get("social_id"), Base64.DEFAULT))));
		assertEquals("login/register", register.get("urlpara"));
		assertEquals(props.getProperty("game.app.version"), register.get("app_version"));
		assertEquals("android", register.get("os_type"));
		assertEquals(DeviceId.getInstance(app).getMacAddress(), register.get("mac"));

		// mPlayer is private in Sound, so it is read by reflection, and its shadow state shows the
		// background music was started.
		MediaPlayer bgm = ReflectionHelpers.getField(Sound.getInstance(), "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm).getState());
		assertTrue(IABManager.getInstance().isBillingSupported());
		assertNotNull(startedService(GCMIntentService.CLASS_NAME));
		// Exactly one matching log line, so the marketing SDK is started once by this launch.
		assertEquals(1, logged("MarketingTracker", "Starting HasOffers"));

		String gameUrl = props.getProperty("game.url");
		WebView game = (WebView) main.findViewById(R.id.webView);
		assertEquals(gameUrl + "index", shadowOf(game).getLastLoadedUrl());
		// The game page is game.url plus index, and by then the cookie for that URL must already
		// hold a session value.
		assertTrue(CookieManager.getInstance().getCookie(gameUrl + "index").contains("session="));
	}

	@Test
	public void noNetworkShowsTheErrorDialog() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back before the second retry.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see no connection when it starts.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		server();
		// Baseline count of registrations, so later checks show whether a retry reached the
		// server.
		int registrations = server().received("login/register").size();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals(main.getString(R.string.error_network_title), shadow.getTitle());
		assertEquals(main.getString(R.string.error_network_message), shadow.getMessage());

		// Retry starts again: still no network, so the dialog again
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The retry runs on the main looper, so the looper is idled before the next dialog is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(dialog, again);
		assertEquals(registrations, server().received("login/register").size());

		// Retry with the network back registers
		shadowOf(connectivity).setActiveNetworkInfo(network);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With the network restored, one retry adds exactly one registration.
		waitFor(() -> server().received("login/register").size() == registrations + 1);

		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline again, loadLogin shows the dialog once more, and its negative button finishes
		// the activity.
		main.loadLogin();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
