package com.pelnedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.pelnedor.android.util.GameProperties;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * The host's part: the game-server stand-in, the device's Play Store and
 * media, and waiting for the app's background work.
 */
public final class Host {

	private static GameServer sServer;

	private Host() {}

	/**
	 * The game-server stand-in on the port that game.url names, started once.
	 */
	public static synchronized GameServer server() throws Exception {
		if (sServer == null) {
			URL url = new URL(GameProperties.getInstance().getProperty("game.url"));
			sServer = new GameServer(url.getPort(), new File("src/main/assets"));
		}
		return sServer;
	}

	public static synchronized void stopServer() {
		if (sServer != null) {
			sServer.stop();
			sServer = null;
		}
	}

	/**
	 * Binds the Play Store's billing service and lets media play.
	 */
	public static void device() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
				Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Runs the main looper until condition holds, 10 s at most.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Drops the app's singletons, which outlive a test in Robolectric's sandbox.
	 */
	public static void reset() throws Exception {
		String[][] singletons = {
				{ "com.pelnedor.android.immortalis.MarketingTracker", "sInstance" },
				{ "com.pelnedor.android.immortalis.Sound", "sSound" },
				{ "com.pelnedor.android.iab.IABManager", "mInstance" },
				{ "com.pelnedor.android.gcm.GCMManager", "instance" },
				{ "com.pelnedor.android.immortalis.mat.IMMMatResponse", "refUid" } };
		for (String[] singleton : singletons) {
			ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
		}
	}
}
