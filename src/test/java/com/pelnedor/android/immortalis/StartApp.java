/*
 * Walks the launch path end to end. The splash's video completion starts the next activity, and
 * that intent is handed to MainActivity. The run then waits until the game web view has loaded a
 * URL, printing each step.
 */
package com.pelnedor.android.immortalis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pelnedor.android.OnHost;
import com.pelnedor.android.immortalis.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as its host does: the game-server stand-in, the device's
 * Play Store and media, then the launcher activity. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Sends Robolectric's log output to standard output so the run can be followed.
		ShadowLog.stream = System.out;
		OnHost.server();
		OnHost.device();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			VideoView video = (VideoView) splash.findViewById(R.id.videoView);
			shadowOf(video).getOnCompletionListener().onCompletion(null);

			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println("Splash started " + next.getComponent().getClassName());
			// MainActivity is built with the intent the splash sent, as the system would deliver
			// it.
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
			final WebView game = (WebView) main.get().findViewById(R.id.webView);
			OnHost.waitFor(() -> shadowOf(game).getLastLoadedUrl() != null);
			System.out.println("Game view loaded " + shadowOf(game).getLastLoadedUrl());
		} finally {
			// The server is stopped in finally, so it also stops when a step throws.
			OnHost.stopServer();
		}
	}
}
