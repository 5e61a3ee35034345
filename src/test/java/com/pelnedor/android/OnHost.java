package com.pelnedor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.pelnedor.android.immortalis.MainActivity;
import com.pelnedor.android.immortalis.lib.R;
import com.pelnedor.android.util.GameProperties;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * The host's part: the game-server stand-in, the device's Play Store and
 * media, and waiting for the app's background work. Tests run on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnHost {

	/**
	 * Static and never cleared by reset, so one server and its record of received posts span every
	 * test in the JVM.
	 */
	private static GameServer sServer;

	/**
	 * The game-server stand-in on the port that game.url names, started once.
	 */
	public static synchronized GameServer server() throws Exception {
		if (sServer == null) {
			// game.url must name an explicit port; otherwise URL.getPort returns -1.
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
		// Binding to the Play Store package reaches the in-process billing service, so in-app
		// billing connects.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", PlayStoreBillingService.class.getName()),
				Robolectric.setupService(PlayStoreBillingService.class).onBind(null));
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Runs the main looper until condition holds, 10 s at most.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Posted main-thread work runs before each check; background threads advance during
			// the sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked before the deadline, so one that holds on the last pass
			// still succeeds.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Starts MainActivity on the device and waits until the game view loads.
	 */
	public static ActivityController<MainActivity> startGame() throws Exception {
		server();
		device();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		final WebView game = (WebView) main.get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(game).getLastLoadedUrl() != null);
		return main;
	}

	/**
	 * Changes a setting, as another build's settings file would.
	 */
	public static void setting(String key, String value) {
		// Writes into the live instance. Any later initialize or reinitialize replaces it, so a
		// test must set its settings again after that.
		Properties properties = ReflectionHelpers.getField(GameProperties.getInstance(), "mProperties");
		properties.setProperty(key, value);
	}

	/**
	 * How many lines the tag logged that contain text.
	 */
	public static int logged(String tag, String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The next service the app started for the class, or null; earlier ones are passed over.
	 */
	public static Intent startedService(String className) {
		Intent intent;
		// Reading consumes the queue: intents for other classes are discarded along with the one
		// returned.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && className.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	public static Map<String, String> last(List<Map<String, String>> requests) {
		// Null for an empty list.
		return requests.isEmpty() ? null : requests.get(requests.size() - 1);
	}

	/**
	 * Drops the app's singletons, which outlive a test in Robolectric's sandbox.
	 */
	@After
	public void reset() throws Exception {
		// Each named class must be on the test classpath, or Class.forName throws and the
		// remaining fields stay set.
		String[][] singletons = {
				{ "com.pelnedor.android.immortalis.MarketingTracker", "sInstance" },
				{ "com.pelnedor.android.immortalis.Sound", "sSound" },
				{ "com.pelnedor.android.iab.IABManager", "mInstance" },
				{ "com.pelnedor.android.gcm.GCMManager", "instance" },
				{ "com.pelnedor.android.immortalis.mat.IMMMatResponse", "refUid" },
				{ "com.amazon.inapp.purchasing.PurchasingManager", "sObserver" } };
		for (String[] singleton : singletons) {
			ReflectionHelpers.setStaticField(Class.forName(singleton[0]), singleton[1], null);
		}
	}
}
